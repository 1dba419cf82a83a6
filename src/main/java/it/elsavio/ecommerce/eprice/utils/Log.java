/*
 * A logging facade with the same call shapes as android.util.Log. Every method body is empty, so
 * calls produce no output.
 */
package it.elsavio.ecommerce.eprice.utils;

public class Log {
    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable tr) {
    }

    public static void w(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }
}
