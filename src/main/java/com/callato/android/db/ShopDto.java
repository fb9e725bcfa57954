/*
 * Holds one shop's data as a plain mutable bean with a getter and setter per field. Fields that
 * are never set stay null for strings and 0.0 for the coordinates, so callers must handle those
 * defaults.
 */
package com.callato.android.db;

/**
 * 店舗データ
 */
public class ShopDto {

    private String shopName;
    private String address;
    private double lat;
    private double lng;
    private String appVersion;
    private String downloadUrl;
    private String reserveUrl;
    private String trackingId;

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }

    public void setReserveUrl(String reserveUrl) {
        this.reserveUrl = reserveUrl;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
