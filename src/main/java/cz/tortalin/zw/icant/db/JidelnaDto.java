/*
 * Holds the canteen's name and contacts from tjidelna and renders them as an HTML fragment.
 */
package cz.tortalin.zw.icant.db;

import org.springframework.web.util.HtmlUtils;

/**
 * The canteen's name and contacts.
 */
public class JidelnaDto {

    private final String nazev;
    private final String adresa;
    private final String telefon;
    private final String email;

    public JidelnaDto(String nazev, String adresa, String telefon, String email) {
        this.nazev = nazev;
        this.adresa = adresa;
        this.telefon = telefon;
        this.email = email;
    }

    /**
     * @return the name and contacts as HTML, one per line, leaving out the empty ones
     */
    public String getHtmlString() {
        // Every value is HTML-escaped before it joins the markup, so characters such as ampersands
        // or angle brackets in the data show as text.
        StringBuilder html = new StringBuilder("<b>").append(HtmlUtils.htmlEscape(nazev, "UTF-8")).append("</b>");
        for (String line : new String[] {adresa, telefon, email}) {
            // A null or empty contact is skipped, so without a telefon the name is followed only
            // by the adresa and email lines.
            if (line != null && !line.isEmpty()) {
                html.append("<br/>").append(HtmlUtils.htmlEscape(line, "UTF-8"));
            }
        }
        return html.toString();
    }
}
