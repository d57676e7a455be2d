/*
 * Immutable counts of one diner's ordered meals in one period, built by
 * GlobalCanteenService.getPavPoctyObj.
 */
package cz.tortalin.zw.icant.db;

/**
 * A diner's meal counts per meal type for one period.
 */
public class PavPoctyObjDto {

    private final int obedy;
    private final int snidane;
    private final int vecere;
    private final int dopSvaciny;
    private final int odpSvaciny;

    /**
     * The arguments are positional: getPavPoctyObj passes pocto, pocts, poctv, poctds and poctsv
     * in this order, so reordering the parameters would silently swap the counts.
     */
    public PavPoctyObjDto(int obedy, int snidane, int vecere, int dopSvaciny, int odpSvaciny) {
        this.obedy = obedy;
        this.snidane = snidane;
        this.vecere = vecere;
        this.dopSvaciny = dopSvaciny;
        this.odpSvaciny = odpSvaciny;
    }

    public int getObedy() {
        return obedy;
    }

    public int getSnidane() {
        return snidane;
    }

    public int getVecere() {
        return vecere;
    }

    public int getDopSvaciny() {
        return dopSvaciny;
    }

    public int getOdpSvaciny() {
        return odpSvaciny;
    }
}
