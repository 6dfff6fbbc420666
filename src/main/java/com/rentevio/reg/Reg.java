package com.rentevio.reg;

import android.content.Context;

import java.io.File;

/**
 * Where the registration of this device is kept. A device counts as registered only when the
 * licence server has granted a licence and RegisterManager has stored it; nothing here makes one.
 */
public final class Reg {
    private static String productCode;

    private Reg() {
    }

    public static void init(Context context, String productCode) {
        Reg.productCode = productCode;
    }

    public static String getProductCode() {
        return productCode;
    }

    /**
     * File holding the auth code of the last successful registration.
     */
    public static File getAuthCodeFile(Context context) {
        return new File(context.getFilesDir(), productCode + ".ac");
    }

    /**
     * File holding the licence text the licence server granted.
     */
    public static File getLicenceFile(Context context) {
        return new File(context.getFilesDir(), productCode + ".lic");
    }

    /**
     * True only when a licence granted by the licence server is stored for this product.
     */
    public static boolean isRegistered(Context context) {
        return productCode != null && getLicenceFile(context).length() > 0;
    }
}
