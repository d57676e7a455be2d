/*
 * Backs a payment history screen and holds the user's filter choices: an audit type, a month range
 * key and an amount. Choosing a range through setSelectedRange also recomputes the start and end
 * dates with the HistoryReportServiceImpl helpers, so the key and the dates stay in step. The
 * constructor selects the previous month. afterPropertiesSet runs after injection and loads the
 * audit types for the user in the Spring Security context, and getAuditType depends on that list
 * being loaded.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.model.SelectItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

import universalrouter.user.User;

public class PaymentModel {

	/**
	 * Formats dates as yyyy-MM-dd for the formatted getters, e.g. "2016-02-01".
	 */
	private static final ThreadLocal<SimpleDateFormat> BASIC_FORMATTER = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd"));

	@Autowired
	TablesDao tablesDao;

	private String selectedAuditType;
	private String selectedRange;
	private List<Map<String, Object>> auditType;
	private double amount;
	private Date startDate;
	private Date endDate;

	public PaymentModel() {
		// default range is the previous month
		Calendar previous = Calendar.getInstance();
		// Constructed in March 2016, this gives 1 February 2016, the key "0216" and dates from 1
		// to 29 February.
		previous.set(Calendar.DATE, 1);
		previous.add(Calendar.MONTH, -1);
		
		setSelectedRange(HistoryReportServiceImpl.getCurrentRange(previous));
		
	}

	@PostConstruct
	public void afterPropertiesSet() {
		// Requires an authenticated request whose principal is a CanteenUserDetails.
		User user = ((CanteenUserDetails) SecurityContextHolder.getContext()
				.getAuthentication().getPrincipal()).getUser();
		auditType = tablesDao.getAuditTypes(user);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getFormattedStartDate() {
		return BASIC_FORMATTER.get().format(startDate);
	}

	public String getFormattedEndDate() {
		return BASIC_FORMATTER.get().format(endDate);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public List<SelectItem> getAuditType() {
		List<SelectItem> retVal = new ArrayList<SelectItem>();

		// The "0" option stands for all types, and setSelectedAuditType stores it as an empty
		// string. Each further option takes its value from the record's auditType and its label
		// from auditTxt.
		retVal.add(new SelectItem("0", "Vše"));

		for (Map<String, Object> auditRecord : auditType) {
			retVal.add(new SelectItem(auditRecord.get("auditType").toString(), (String)auditRecord.get("auditTxt")));
		}

		return retVal;
	}

	public String getSelectedAuditType() {
		return selectedAuditType;
	}

	public void setSelectedAuditType(String selectedAuditType) {
		if ("0".equals(selectedAuditType)) {
			this.selectedAuditType = "";
		}
		else {
			this.selectedAuditType = selectedAuditType;
		}
	}

	public List<SelectItem> getRanges() {
		List<SelectItem> retVal = new ArrayList<SelectItem>();
		Calendar current = Calendar.getInstance();
		Calendar previous = Calendar.getInstance();
		previous.set(Calendar.DATE, 1);
		previous.add(Calendar.MONTH, -1);
		
		// Offers two months, the one before today and the one before that, e.g. "0216" and "0116"
		// in March 2016, each with its long label.
		retVal.add(new SelectItem(HistoryReportServiceImpl.getPreviousRange(current),
				HistoryReportServiceImpl.getPreviousRangeLong(current)));
		retVal.add(new SelectItem(HistoryReportServiceImpl.getPreviousRange(previous),
				HistoryReportServiceImpl.getPreviousRangeLong(previous)));
		return retVal;
	}

	public void setSelectedRange(String range) {
		this.selectedRange = range;

		// The dates are recomputed on every change of the key, so anything reading startDate and
		// endDate follows the chosen month.
		setStartDate(HistoryReportServiceImpl.computeStartDateFromRange(range));
		setEndDate(HistoryReportServiceImpl.computeEndDateFromRange(range));
	}

	public String getSelectedRange() {
		return selectedRange;
	}

	/**
	 * Month before the selected one, e.g. "0116" for "0216"; the constructor always sets
	 * selectedRange, so the key is present here.
	 */
	public String getPreviousRange() {
		return HistoryReportServiceImpl.computePreviousRange(selectedRange);
	}
}
