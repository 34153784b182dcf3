/*
 * Describes a user's membership: effective and expiry times, a vip string, a founder flag, ids,
 * two MemberPrivilege objects for privilege and privilegeBalance, and the time of the last
 * privilege update. It is a plain bean. Nothing here compares the dates or derives one privilege
 * from the other.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.Date;

public class MemberResp {
    private Date effTime;
    private Date expTime;
    /**
     * founder is a primitive boolean, so it reads false when unset, unlike the nullable wrapper
     * fields. Its getter is isFounder, following JavaBean naming for primitive booleans.
     */
    private boolean founder;
    private Long id;
    /**
     * Both privilege objects start null and are returned by reference. Callers must null-check
     * them before calling formatDuration, and edits made through the getter change this object.
     */
    private MemberPrivilege privilege;
    private MemberPrivilege privilegeBalance;
    private Date privilegeUpdateTime;
    private String userId;
    private String vip;

    public Date getEffTime() {
        return this.effTime;
    }

    public Date getExpTime() {
        return this.expTime;
    }

    public Long getId() {
        return this.id;
    }

    public MemberPrivilege getPrivilege() {
        return this.privilege;
    }

    public MemberPrivilege getPrivilegeBalance() {
        return this.privilegeBalance;
    }

    public Date getPrivilegeUpdateTime() {
        return this.privilegeUpdateTime;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getVip() {
        return this.vip;
    }

    public boolean isFounder() {
        return this.founder;
    }

    public void setEffTime(Date effTime) {
        this.effTime = effTime;
    }

    public void setExpTime(Date expTime) {
        this.expTime = expTime;
    }

    public void setFounder(boolean founder) {
        this.founder = founder;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPrivilege(MemberPrivilege privilege) {
        this.privilege = privilege;
    }

    public void setPrivilegeBalance(MemberPrivilege privilegeBalance) {
        this.privilegeBalance = privilegeBalance;
    }

    public void setPrivilegeUpdateTime(Date privilegeUpdateTime) {
        this.privilegeUpdateTime = privilegeUpdateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
