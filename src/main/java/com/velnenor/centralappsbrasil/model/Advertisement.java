/*
 * Gallery entry that is not an app: a name, a link, the device models it targets and an expiry
 * date, exposed only through getters.
 */
package com.velnenor.centralappsbrasil.model;

import java.util.Date;
import java.util.List;

public class Advertisement extends Item {
    private String name;
    private String url;
    private List<Device> targets;
    private Date expirationDate;

    public String getName() {
        return name;
    }
    public String getUrl() {
        return url;
    }
    public List<Device> getTargets() {
        return targets;
    }
    public Date getExpirationDate() {
        return expirationDate;
    }
}
