package lib.common.net;

/**
 * Finds the country of a place.
 */
public class CountryLocator {
    private CountryLocator() {
    }

    public interface OnCountryFoundListener {
        /**
         * @param code the country's code, or null when none was found.
         */
        void onCountryFound(String code);
    }
}
