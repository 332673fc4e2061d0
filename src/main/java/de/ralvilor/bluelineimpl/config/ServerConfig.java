package de.ralvilor.bluelineimpl.config;

/**
 * Where a server is reached: its name, its port and whether SSL is used.
 */
public class ServerConfig {

    private String serverName;
    private int port;
    private boolean useSSL;

    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseSSL() {
        return this.useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
