/*
 * Plain role data the game reports. Only serverId, serverName, roleId, roleName, roleLevel and
 * vipLevel have getters, and those six are what ChannelApi.uploadRoleInfo copies into SollaRix's
 * RoleInfo. The other fields can be set, but nothing shown reads them.
 */
package com.velvonex.base.bean;

/**
 * A game role as the game reports it.
 */
public class Role {
    /**
     * Copied into RoleInfo as the server id.
     */
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * Copied into RoleInfo as the role level.
     */
    private int roleLevel;
    private int rebirthLevel;
    /**
     * Copied into RoleInfo as the VIP level.
     */
    private int vipLevel;
    private int balance;
    private String partyName;
    /**
     * Setter only. No getter reads this time back out.
     */
    private long roleCreateTime;
    private long roleUpdateTime;
    private String specificServerId;
    private long serverStartTime;
    /**
     * Held as a long, like the time fields, and write-only as well.
     */
    private long combatPower;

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

    public void setRebirthLevel(int rebirthLevel) {
        this.rebirthLevel = rebirthLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleUpdateTime(long roleUpdateTime) {
        this.roleUpdateTime = roleUpdateTime;
    }

    public void setSpecificServerId(String specificServerId) {
        this.specificServerId = specificServerId;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setCombatPower(long combatPower) {
        this.combatPower = combatPower;
    }
}
