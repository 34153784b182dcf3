/*
 * Read-only record of one privilege entry: a reason and a type, the change and the balance as
 * MemberPrivilege values, and a creation date. Every field has a getter and none has a setter, so
 * any field that is never set stays null.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.Date;

public class MemberPrivilegeDetailResp {
    private String reason;
    private String type;
    private MemberPrivilege privilegeChange;
    private MemberPrivilege privilegeBalance;
    private Date createDate;

    public String getReason() {
        return reason;
    }

    public String getType() {
        return type;
    }

    public MemberPrivilege getPrivilegeChange() {
        return privilegeChange;
    }

    public MemberPrivilege getPrivilegeBalance() {
        return privilegeBalance;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
