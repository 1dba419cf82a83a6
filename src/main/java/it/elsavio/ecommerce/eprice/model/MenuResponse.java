/*
 * Serializable holder for a menu payload: a set of URL strings and a list of EPriceMenuItem
 * entries. Only url_login, url_logout and each item's title and underline have setters; everything
 * else is read-only. Getters hand back the stored fields directly, so a returned list is the same
 * object this response holds.
 */
package it.elsavio.ecommerce.eprice.model;

import java.io.Serializable;
import java.util.List;

public class MenuResponse implements Serializable {

    private String url_login;
    private String url_logout;
    private String url_push;
    private String url_pickandpay;

    private String ok_url_stores;
    private String ok_url_starred;
    private String ok_url_offers;
    private String ok_url_orders;
    private String ok_url_profile;
    private String ok_url_timeline;
    private String ok_url_search;
    private String ok_url_customer_service;
    private String ok_url_voice;
    private String ok_url_barcode;
    private String ok_url_autologin;
    private String ok_url_forgotten_psw;

    private String url_registration;
    /**
     * Null when never set; getEprice_menu and getMenuItems both return this same list.
     */
    private List<EPriceMenuItem> eprice_menu;

    public String getUrl_login() {
        return url_login;
    }

    public void setUrl_login(String url_login) {
        this.url_login = url_login;
    }

    public String getUrl_logout() {
        return url_logout;
    }

    public void setUrl_logout(String url_logout) {
        this.url_logout = url_logout;
    }

    public List<EPriceMenuItem> getEprice_menu() {
        return eprice_menu;
    }

    public String getUrl_pickandpay() {
        return url_pickandpay;
    }

    public String getUrl_push() {
        return url_push;
    }

    public String getOk_url_stores() {
        return ok_url_stores;
    }

    public String getOk_url_offers() {
        return ok_url_offers;
    }

    public String getOk_url_starred() {
        return ok_url_starred;
    }

    public String getOk_url_orders() {
        return ok_url_orders;
    }

    public String getOk_url_profile() {
        return ok_url_profile;
    }

    public String getOk_url_timeline() {
        return ok_url_timeline;
    }

    public String getOk_url_search() {
        return ok_url_search;
    }

    public String getOk_url_customer_service() {
        return ok_url_customer_service;
    }

    public String getOk_url_voice() {
        return ok_url_voice;
    }

    public String getOk_url_barcode() {
        return ok_url_barcode;
    }

    public String getOk_url_autologin() {
        return ok_url_autologin;
    }

    public String getUrl_registration() {
        return url_registration;
    }

    public String getOk_url_forgotten_psw() {
        return ok_url_forgotten_psw;
    }

    /**
     * Inner rather than static nested, so each entry holds a reference to its enclosing
     * MenuResponse, and serialising an entry also serialises that response.
     */
    public class EPriceMenuItem implements  Serializable {
        private String id;
        private String title;
        private String style;
        private String url_icon;
        private String url_icon_post;
        /**
         * False when never set; setUnderline is the only way to change it here.
         */
        private boolean underline;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStyle() {
            return style;
        }

        public String getUrl_icon() {
            return url_icon;
        }

        public String getUrlIconPost() {
            return url_icon_post;
        }

        @Override
        public int hashCode() {
            // Hash comes from id alone, so two entries with the same id hash alike whatever their
            // title; a null id hashes to 0.
            return id != null ? id.hashCode():0;
        }

        public boolean isUnderline() {
            return underline;
        }

        public void setUnderline(boolean underline) {
            this.underline = underline;
        }
    }

    /**
     * Returns the same field as getUrl_push, as getPickAndPayUrl does for getUrl_pickandpay.
     */
    public String getPushUrl() {
        return this.url_push;
    }

    public String getPickAndPayUrl() {
        return this.url_pickandpay;
    }

    public List<EPriceMenuItem> getMenuItems() {
        return this.eprice_menu;
    }
}
