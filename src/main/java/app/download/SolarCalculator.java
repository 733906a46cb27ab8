/*
 * Computes sunrise and sunset for the day nearest a given instant at a latitude and longitude, and
 * whether that instant lies between them. All results are kept on one lazily created shared
 * instance, so each calculate call overwrites the previous values.
 */
package app.download;

public class SolarCalculator {
    public static SolarCalculator instance = null;
    // 0 while the sun is up, 1 otherwise
    public int state;
    // -1 when the sun does not rise or set on that day
    public long sunrise;
    public long sunset;

    public static SolarCalculator getInstance() {
        if (instance == null) {
            instance = new SolarCalculator();
        }
        return instance;
    }

    public void calculate(long now, double latitude, double longitude) {
        // milliseconds since 2000-01-01 12:00 UTC
        long currentDate = now - 946728000000L;
        // Fractional days since that reference, with 8.64E7 being milliseconds per day.
        float days = ((float) currentDate) / 8.64E7f;
        float M = (0.01720197f * days) + 6.24006f;
        double l = (Math.sin(M) * 0.03341960161924362d) + ((double) M) + (Math.sin(M * 2.0f) * 0.00034906598739326d) + (Math.sin(M * 3.0f) * 5.236000106378924E-6d) + 1.796593063d + 3.141592653589793d;
        double w = (-longitude) / 360.0d;
        double a = days - 0.0009f;
        double julianCycle = Math.round(a - w) + 0.0009f;
        double solarTransitJ = ((((double) julianCycle) + w) + (0.0053d * Math.sin(M))) - (0.0069d * Math.sin(2.0d * l));
        double delta = Math.asin(Math.sin(l) * Math.sin(0.4092797040939331d));
        double angularSize = (Math.sin(-0.10471975803375244d) - (Math.sin(0.01745329238474369d * latitude) * Math.sin(delta))) / (Math.cos(0.01745329238474369d * latitude) * Math.cos(delta));
        // At or above 1 the sun stays below the horizon all day, so state is 1.
        if (angularSize >= 1.0d) {
            this.state = 1;
            this.sunset = -1;
            this.sunrise = -1;
            return;
        }
        // At or below -1 the sun stays above the horizon all day, so state is 0.
        if (angularSize <= -1.0d) {
            this.state = 0;
            this.sunset = -1;
            this.sunrise = -1;
            return;
        }
        // Half the day length as a fraction of a day; subtracting it from the solar transit gives
        // sunrise and adding it gives sunset, both converted back to epoch milliseconds.
        double w_2 = ((float) (Math.acos(angularSize) / 6.283185307179586d));
        this.sunset = Math.round((solarTransitJ + w_2) * 8.64E7d) + 946728000000L;
        this.sunrise = Math.round((solarTransitJ - w_2) * 8.64E7d) + 946728000000L;
        // Outside the sunrise-to-sunset window, including exactly at sunrise or sunset, state is
        // 1.
        if (this.sunrise >= now || this.sunset <= now) {
            this.state = 1;
        } else {
            this.state = 0;
        }
    }
}
