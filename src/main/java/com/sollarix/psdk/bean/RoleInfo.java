/*
 * Plain data holder for a role report. The setters store values as given, with no check that
 * dataType is one of the four listed kinds or that the levels are positive.
 */
package com.sollarix.psdk.bean;

/**
 * Role data the game submits; dataType 1 create, 2 enter server, 3 level up, 4 leave.
 */
public class RoleInfo {
    /**
     * Stays 0 until set, which is none of the four kinds.
     */
    private int dataType;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    /**
     * Like serverName, this field is not printed by toString.
     */
    private int vipLevel;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * Prints dataType, serverId, roleId, roleName and roleLevel only, so two roles that differ
     * only in server name or VIP level print alike.
     */
    @Override
    public String toString() {
        return "RoleInfo{dataType=" + dataType + ", serverId=" + serverId + ", roleId=" + roleId + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel + "}";
    }
}
