/*
 * Stand-in for the exposure settings of the Nautiz X4 scanner service SDK, which no registry
 * serves: the five fields NautizCamera sets.
 */
package device.scanner;

public class ExposureSettings
{
    public int maxExpousre;
    public int maxGain;
    public int targetValue;
    public int targetPercentile;
    public int targetAcceptGap;
}
