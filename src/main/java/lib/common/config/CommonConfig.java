package lib.common.config;

/**
 * Process-wide settings of the common library, given once at start.
 */
public class CommonConfig {
    private static int config;

    private CommonConfig() {
    }

    public static void init(int config) {
        CommonConfig.config = config;
    }
}
