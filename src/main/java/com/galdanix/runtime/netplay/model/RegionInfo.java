/*
 * Parses a region string of up to five pipe-separated fields (country, province, city, ISP,
 * country code) into trimmed public fields and formats them for display. toString joins the five
 * fields back with pipes, so its output parses to the same values.
 */
package com.galdanix.runtime.netplay.model;

import android.text.TextUtils;

public class RegionInfo {
    public final String countryCode;
    public final String isp;
    public final String city;
    public final String province;
    public final String country;
    public RegionInfo(String regionStr){
        if(!TextUtils.isEmpty(regionStr)){
            // A limit of -1 keeps empty trailing fields; for "A|B||D" city is empty, isp is D and
            // the absent countryCode becomes empty. Fields beyond the fifth are ignored.
            String[] split = regionStr.split("\\|",-1);
            this.country = split.length > 0?split[0].trim():"";
            this.province = split.length > 1?split[1].trim():"";
            this.city = split.length > 2?split[2].trim():"";
            this.isp = split.length > 3?split[3].trim():"";
            this.countryCode = split.length > 4?split[4].trim():"";
        }else{
            this.country = "";
            this.province = "";
            this.city = "";
            this.isp = "";
            this.countryCode = "";
        }
    }

    public String getCountry() {
        // A country of "0" is treated as missing and returned as empty.
        return !TextUtils.isEmpty(country) && !"0".equals(country)?country:"";
    }

    public String getIsp() {
        return !TextUtils.isEmpty(isp) && !"0".equals(isp)?isp:"";
    }

    /**
     * Prefers the most specific parts: province P and city C give "P C", only one of them gives
     * that one, and neither gives the country.
     */
    public String getRegionDisplay(){
        if(TextUtils.isEmpty(province) && TextUtils.isEmpty(city)){
            return this.country;
        }
        if(TextUtils.isEmpty(city)){
            return this.province;
        }
        if(TextUtils.isEmpty(province)){
            return this.city;
        }
        return province +" "+city;
    }

    public String getFullDisplay(){
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(country)){
            sb.append(country);
        }
        if(!TextUtils.isEmpty(province)){
            sb.append(" ");
            sb.append(province);
        }
        if(!TextUtils.isEmpty(city)){
            sb.append(" ");
            sb.append(city);
        }
        if(!TextUtils.isEmpty(isp)){
            sb.append(" ");
            sb.append(isp);
        }
        // trim drops the leading space left when country is empty.
        return sb.toString().trim();
    }
    @Override
    public String toString(){
        return this.country + "|" + this.province + "|" + this.city + "|" + this.isp + "|" + this.countryCode;
    }
}
