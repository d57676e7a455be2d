/*
 * Immutable row of the alergeny table: cislo, nazev and popis are set once in the constructor and
 * are only read through the getters.
 */
package cz.tortalin.zw.icant.db;

/**
 * One allergen of the alergeny table.
 */
public class Allergen {

    private final int cislo;
    private final String nazev;
    private final String popis;

    public Allergen(int cislo, String nazev, String popis) {
        this.cislo = cislo;
        this.nazev = nazev;
        this.popis = popis;
    }

    public int getCislo() {
        return cislo;
    }

    public String getNazev() {
        return nazev;
    }

    public String getPopis() {
        return popis;
    }
}
