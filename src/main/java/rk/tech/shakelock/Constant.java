package rk.tech.shakelock;

public class Constant {

    /**
     * The endpoint AppListTask posts the "pid" form field to.
     */
    public static String ad_main = "http://apps.example//editor_zone/first_editor_zone.php";

    /**
     * Ad unit ids read by MainActivity1.
     */
    public static String BANNER_AD_PUB_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static String INTRESTITIAL_AD_PUB_ID= "YOUR_INTERSTITIAL_AD_UNIT_ID";
}
