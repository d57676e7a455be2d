/*
 * Renders an HTML month calendar for the current user, with links to the previous and next month.
 * doStartTag only passes the body through, and doEndTag writes the whole table using the data
 * source, security function and global setting taken from scope. The shown date comes from the
 * request parameter day, then the session attribute day, then the security function's initial
 * date. For each cell one query counts approved meals at the user's vydejna on that date. Where
 * there are meals, a second query counts the user's orders, and both results choose the cell's CSS
 * classes.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

import universalrouter.comm.GlobalSetting;

public class dbCalendarMonthTag extends TagSupport {
	
	//parameters
	int action = 0;
	
	/**
	 * Used as the width of header and day cells and as the height of day cells.
	 */
	String boxSize = "48";// v pixelech
	
	public  int doStartTag() throws JspTagException
    {
		return EVAL_BODY_INCLUDE;
		}
		
	public int doEndTag() throws JspTagException
	{
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try
		{
			// Connection, statement and result set are declared before the try, so the finally
			// block can close whatever was opened, even after an exception.
			DataSource ds = (DataSource)ScopeUtils.getScopedObject("dataSource");
			con = ds.getConnection();
			
			JspWriter out = pageContext.getOut();
			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			SecurityFunction sf = (SecurityFunction)ScopeUtils.getScopedObject("securityFunction");
			GlobalSetting gs = (GlobalSetting)ScopeUtils.getScopedObject("globalSetting");
			
			//uchovavaji lokalizovane prezdivky
        	SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM",sf.getUser().getLocale());
        	// One pattern parses the day parameter, formats the month links and supplies the date
        	// bound into both queries, so all of them rely on yyyy-MM-dd.
        	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        	
        	//kalendarove pole
        	Calendar current = Calendar.getInstance(sf.getUser().getLocale());
			
			//kalendar pro cyklovani cez jednotlive dny
        	Calendar calendarRoll = Calendar.getInstance(sf.getUser().getLocale());
        	// the grid's weeks start on Monday, as the header does, whatever the locale
        	calendarRoll.setFirstDayOfWeek(Calendar.MONDAY);
			
			//lokalizovane nazvy dnu v tydnu
        	BidiMap daysOfWeek =  new DualHashBidiMap();
        	// getDisplayNames maps each short day name to its DAY_OF_WEEK number, and the
        	// bidirectional map lets the header fetch a name by number through getKey.
        	daysOfWeek.putAll(current.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, sf.getUser().getLocale()));
       		
        	//zacatek tabulky kalendare
        	out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"1\" class=\"KalTable\">");
        	
        	//dny v tydnu
        	out.print("<tr>");
        	out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.MONDAY)+"</td>");
        	out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.TUESDAY)+"</td>");
        	out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.WEDNESDAY)+"</td>");
        	out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.THURSDAY)+"</td>");
        	out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.FRIDAY)+"</td>");
        	if (gs.isShowWeekends())
        	{
        		out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SATURDAY)+"</td>");
    			out.print("<td width=\""+boxSize+"\" align=\"center\" nowrap class=\"KalZahlavi\">"+daysOfWeek.getKey(Calendar.SUNDAY)+"</td>");
    		}
        	out.print("</tr>");
        	
        	// Holds the onClick attribute of the current cell. COUNT(*) always returns one row and
        	// both branches below assign this value, so every day overwrites it.
        	String documentLocation="";
        				            	
        	//pocet stloupcov v kalendari
        	int cols = gs.isShowWeekends() ? 5:3;
        	
        	//nastaveni datumu
        	String sday = req.getParameter("day");
        	if( sday == null ) 
        	{
        		if(pageContext.getSession().getAttribute("day") == null) // default settings
        		{
        			sday = sf.getInitialDateIncrement();
        		}
        		else // navraceni par. z mouryho menu
        		{
        			sday = pageContext.getSession().getAttribute("day").toString();
        		}        			        			        			        			        			        			        			        		
        	}
        	Calendar paramCalendar = Calendar.getInstance(sf.getUser().getLocale());
        	try
        	{
        		// A string that does not parse leaves paramCalendar at the current date and time,
        		// so the current month is shown and today is marked as selected.
        		paramCalendar.setTime(dateFormatter.parse(sday));
        	}
        	catch(ParseException e)
        	{}
        	
        	//nastaveni vypocitane hodnoty kalendare (nastaveni na prvni den aktualneho mesiaca, ktory se zobrazuje v kalendari)
        	calendarRoll.set(Calendar.DAY_OF_MONTH, 1);
        	// Day 1 is set before the month and year, so a long current day such as the 31st
        	// cannot spill over into the next month when the target month is shorter.
        	calendarRoll.set(Calendar.MONTH, paramCalendar.get(Calendar.MONTH));
        	calendarRoll.set(Calendar.YEAR, paramCalendar.get(Calendar.YEAR));
        	
        	// DAY_OF_WEEK values run Sunday=1 to Saturday=7. With Monday first, a 1st on Sunday
        	// gives 1-2 = -1. The grid then steps back a week and the line below adds one
        	// day. The grid starts on the Monday six days before the 1st instead of the day after
        	// it.
        	if(calendarRoll.get(Calendar.DAY_OF_WEEK) - calendarRoll.getFirstDayOfWeek() < 0)
        	{
				calendarRoll.add(Calendar.WEEK_OF_MONTH,-1);
        	}
        	
        	//nastaveni kalendara na prvni den aktualniho tjednu
			calendarRoll.add(Calendar.DAY_OF_WEEK, -(calendarRoll.get(Calendar.DAY_OF_WEEK)-calendarRoll.getFirstDayOfWeek()));
			
			//vypocitani predesleho a dalsiho mesiaca
			Calendar previousMonth = (Calendar)paramCalendar.clone();
			// add clamps the day to the target month, so 31 March gives the last day of February,
			// and the next-month link gives 30 April.
			previousMonth.add(Calendar.MONTH, -1);
			Calendar nextMonth = (Calendar)paramCalendar.clone();
			nextMonth.add(Calendar.MONTH, +1);
			
			//dopln setup
			String params = "&amp;terminal="+req.getSession().getAttribute("terminal")+"&amp;printer="+req.getSession().getAttribute("printer")+"&amp;keyboard="+req.getSession().getAttribute("keyboard");
    		
			//vygeneruj linky z predchazejuciho nasledujuciho mesice
    		out.print(new StringBuilder()
    			.append("<tr><td class=\"KalZahlavi\"><a href=\"main.jsp?day=").append(dateFormatter.format(previousMonth.getTime())).append(params).append("\">&lt;&lt;</a></td>")
    			.append("<td colspan=\"").append(cols).append("\" nowrap class=\"KalZahlavi\">").append(monthFormatter.format(paramCalendar.getTime())).append("</td>")
    			.append("<td class=\"KalZahlavi\"><a href=\"main.jsp?day=").append(dateFormatter.format(nextMonth.getTime())).append(params).append("\">&gt;&gt;</a></td></tr>")
    			.toString());
    		
    		//dny mesiaca
    		for( int week = 1;  week < 8; week++ )
    		{
    			// Seven rows of seven days cover 49 days from the starting Monday. That is enough
    			// for up to six leading days plus 31 days of the month, and the later cells show
    			// days of the next month.
    			out.print("<tr>");
    			for( int dayOfWeek = 1;  dayOfWeek < 8; dayOfWeek++ )
    			{
            		String todayColor = "KalDatum";
            		
        			//vem vyber z databazi pro aktualni den
        			String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = ? AND datum = ?";
        			// A statement is prepared for every day and closed at the end of the
        			// iteration, so one grid runs 49 meal counts plus one order count per day with
        			// meals.
        			pstm = con.prepareStatement(sql);
        			pstm.setInt(1,sf.getUser().getVydejna());
        			pstm.setString(2, dateFormatter.format(calendarRoll.getTime())); 
        			rs = pstm.executeQuery();
	        		if(rs.next()) 
	        		{
	        			if( rs.getInt("pocetJidel") > 0 )
	        			
	        			{
	        				// jQuery load with a selector after the URL puts the children of
	        				// #mainContext from that day's main.jsp into #mainContext, without
	        				// leaving the page.
	        				documentLocation="onClick=\"$('#mainContext').load('main.jsp?day="+dateFormatter.format(calendarRoll.getTime())+params+" #mainContext>*','');\"";
	        				//zjisti jeslti jsou pro dany den existuji objednavky
	        				sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum=? AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = ?";
	                		PreparedStatement pstm1 = con.prepareStatement(sql);
	                		pstm1.setString(1,dateFormatter.format(calendarRoll.getTime()));
	                		pstm1.setInt(2,sf.getUser().getId());
		        			ResultSet rs1 = pstm1.executeQuery();
		        			if(rs1.next() && rs1.getInt("pocetObjednavek") > 0 )
		        			{
		        				//jestli vrat existuji objednavky
		        				todayColor = "Kal6";
		        			}
		        			else
		        			{
		        				//pokud neexistuji objednavky
		        				todayColor = "Kal1";
		        			}
		        			rs1.close();
		        			pstm1.close();
	        			}
	        			else
	        			{
	        				documentLocation="";
	        			}
	        			
	        			//vybran uzivatelem
	        			if((calendarRoll.get(Calendar.DATE) == paramCalendar.get(Calendar.DATE)) && (calendarRoll.get(Calendar.MONTH) == paramCalendar.get(Calendar.MONTH)) && (calendarRoll.get(Calendar.YEAR) == paramCalendar.get(Calendar.YEAR)))
			        			{
			        				todayColor = "Kal5 "+todayColor;
			        			}
        				
        				        				
	        				//dnes
	            			if((calendarRoll.get(Calendar.DATE) == current.get(Calendar.DATE)) && (current.get(Calendar.MONTH) == calendarRoll.get(Calendar.MONTH)) && (current.get(Calendar.YEAR) == calendarRoll.get(Calendar.YEAR)))
			        			{
			        				todayColor = "KalDnes "+todayColor;
			        			}
	            			
	            			//jiny mesic
	            			if(paramCalendar.get(Calendar.MONTH) != calendarRoll.get(Calendar.MONTH))
			        			{
	            					todayColor = "KalOtherMonth "+todayColor;
			        			} 
        			}
        			rs.close();
        			pstm.close();
    				
    				//nastavi sloupec na urcitou velikost
    				//vyber z dni
        			//zobraz podle nastaveni vikendy nebo ne
    				if( gs.isShowWeekends() || !(calendarRoll.get(Calendar.DAY_OF_WEEK)== Calendar.SATURDAY || calendarRoll.get(Calendar.DAY_OF_WEEK)== Calendar.SUNDAY)  )
    					out.print("<td class=\"KalTable "+todayColor+"\" width=\""+boxSize+"\" align=\"center\" height=\""+boxSize+"\" valign=\"middle\" "+documentLocation+"><div>"+calendarRoll.get(Calendar.DATE)+"</div></td>");
	            	//priprav dalsi den
	            	calendarRoll.add(Calendar.DAY_OF_WEEK,1);
        		}
        		out.print("</tr>");
         	}
		out.print("</table>");
		return  EVAL_PAGE;	
		}
		catch(IOException ex)
		{
			throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
		}		
		catch(SQLException e)
		{
			// The SQLException text is added to the message; the IOException branch above gives
			// only a fixed message.
			throw new JspTagException("Error: neni mozne pracovat s databazi" + e);
		}
		finally 
	    {
			// Closes in reverse order and ignores close errors, so one failure cannot stop the
			// connection from being released; closing the last statement a second time has no
			// effect under JDBC.
			if(rs != null) try{rs.close();}catch(SQLException e){}
		    if(pstm != null) try{pstm.close();}catch(SQLException e){}
			if(con != null) try{con.close();}catch(SQLException e){}
	    }
	}
}
