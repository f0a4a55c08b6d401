/*
 * Plain holder for one satellite's values from one GNSS status.
 */
package ch.fennerel.gps_data;

public class SatelitDaten {
    public int svid;
    public float azimut;
    public float frequenz;
    public float dbhz;
    public int constellation;
    public float elevation;
}
