/*
 * Carries one game role as a Serializable bean whose fields are set and read through plain
 * accessors. isEmpty is the only method with logic.
 */
package com.mitatec.sdk.bean;

import java.io.Serializable;

/**
 * The game role that the game uploads with MitaTecSDK.uploadPlayerInfo.
 */
public class RoleInfo implements Serializable {

    private String roleName;
    /**
     * roleId is a primitive, so it starts at 0, and isEmpty treats 0 as "no id".
     */
    private long roleId;
    private int roleLevel;
    private String roleServer;
    private long roleMoney;
    /**
     * fightValue is a String while roleMoney is a long, so callers pass the fight value as text.
     */
    private String fightValue;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public long getRoleId() {
        return roleId;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleServer() {
        return roleServer;
    }

    public void setRoleServer(String roleServer) {
        this.roleServer = roleServer;
    }

    public long getRoleMoney() {
        return roleMoney;
    }

    public void setRoleMoney(long roleMoney) {
        this.roleMoney = roleMoney;
    }

    public String getFightValue() {
        return fightValue;
    }

    public void setFightValue(String fightValue) {
        this.fightValue = fightValue;
    }

    /**
     * True when no role is held: no role name and no role id.
     */
    public boolean isEmpty() {
        // Both halves must hold. A role with a name and id 0 is not empty, nor is one with id 42
        // and a null name. A fresh RoleInfo with no setter called is empty, because roleName
        // starts null and roleId starts 0.
        return (roleName == null || roleName.length() == 0) && roleId == 0;
    }

}
