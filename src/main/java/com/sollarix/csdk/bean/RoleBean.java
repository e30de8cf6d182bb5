package com.sollarix.csdk.bean;

/**
 * The game role that FunSDK.setRoleBean receives; dataType 1 is a new role, 2 entering a server.
 */
public class RoleBean {
    private int dataType;
    private String serverId;
    private String roleId;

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

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
