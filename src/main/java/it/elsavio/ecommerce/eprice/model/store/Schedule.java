/*
 * Holds one opening-hours entry made of two day strings and four time strings. Gson fills it from
 * the JSON keys in the @SerializedName annotations, and it can be written to and read from an
 * Android Parcel. The display helpers build on the getters. The four time getters turn null into
 * an empty string, so getMorningHours and getEveningHours never print "null". getDayShort
 * abbreviates whichever day string it is given.
 */
package it.elsavio.ecommerce.eprice.model.store;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Schedule implements Parcelable {

    @SerializedName("Day1")
    String day1;

    @SerializedName("Day2")
    String day2;

    @SerializedName("Ma")
    String ma;

    @SerializedName("Mc")
    String mc;

    @SerializedName("Pa")
    String pa;

    @SerializedName("Pc")
    String pc;

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * Takes the first three characters and upper-cases them with Locale.US, so the result does not
     * depend on the device language; e.g. "monday" gives "MON". A null or empty day gives "", but
     * a non-empty value shorter than three characters makes substring throw.
     */
    public String getDayShort(String day) {
        return TextUtils.isEmpty(day) ? "" : day.substring(0, 3).toUpperCase(Locale.US);
    }

    public String getDay1Short() {
        return getDayShort(getDay1());
    }

    public String getDay2Short() {
        return getDayShort(getDay2());
    }

    public String getMorningHours() {
        // Returns "" only when both ends are empty. With one end set the dash still appears, e.g.
        // ma "9:00" with mc empty gives "9:00-".
        return (TextUtils.isEmpty(getMa()) && TextUtils.isEmpty(getMc())) ? "" : (getMa() + "-" + getMc());
    }

    public String getEveningHours() {
        return (TextUtils.isEmpty(getPa()) && TextUtils.isEmpty(getPc())) ? "" : (getPa() + "-" + getPc());
    }

    public Schedule() {
    }

    public String getDay1() {
        return day1;
    }

    public void setDay1(String day1) {
        this.day1 = day1;
    }

    public String getDay2() {
        return day2;
    }

    public void setDay2(String day2) {
        this.day2 = day2;
    }

    public String getMa() {
        return ma == null ? "" : ma;
    }

    public void setMa(String ma) {
        this.ma = ma;
    }

    public String getMc() {
        return mc == null ? "" : mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    public String getPa() {
        return pa == null ? "" : pa;
    }

    public void setPa(String pa) {
        this.pa = pa;
    }

    public String getPc() {
        return pc == null ? "" : pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Changing either order
     * without the other swaps field values after unparcelling.
     */
    protected Schedule(Parcel in) {
        day1 = in.readString();
        day2 = in.readString();
        ma = in.readString();
        mc = in.readString();
        pa = in.readString();
        pc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day1);
        dest.writeString(day2);
        dest.writeString(ma);
        dest.writeString(mc);
        dest.writeString(pa);
        dest.writeString(pc);
    }
}
