/*
 * Gives access to the logged-in CanteenUser from the Spring Security context. It also computes the
 * first default date, today plus the initial increment from GlobalSetting, as yyyy-MM-dd text.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

import universalrouter.comm.GlobalSetting;

public class SecurityFunction {

    @Autowired
    private GlobalSetting globalSetting;

    /**
     * Needs an authenticated request whose principal is a CanteenUserDetails; otherwise the cast
     * fails, or the call on a null authentication throws.
     */
    public CanteenUser getUser() {
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }




    public String getInitialDateIncrement() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Calendar c = Calendar.getInstance();



        // When weekends are off, a result that falls on a weekend moves to the following Monday:
        // Saturday moves 2 days and Sunday 1. For example, a Friday plus 1 lands on Saturday and
        // becomes Monday.
        if(getGlobalSetting().isWeekends()){
            c.add(Calendar.DAY_OF_MONTH, getGlobalSetting().getInitialDateIncrement());
        } else {
            c.add(Calendar.DAY_OF_MONTH, getGlobalSetting().getInitialDateIncrement());
            switch(c.get(Calendar.DAY_OF_WEEK)){
                case Calendar.SUNDAY:
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                case Calendar.SATURDAY:
                    c.add(Calendar.DAY_OF_MONTH, 2);
                    break;
                default:
                    break;
            }
        }
        return formatter.format(c.getTime());
    }

    public GlobalSetting getGlobalSetting() {
        return globalSetting;
    }

    public void setGlobalSetting(GlobalSetting globalSetting) {
        this.globalSetting = globalSetting;
    }
}
