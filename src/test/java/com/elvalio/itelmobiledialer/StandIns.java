/*
 * Starts the servers a test talks to and wires them together: the provisioning servers first, then
 * the billing and top-up servers, whose URL and address are handed back to the provisioning side.
 * stop() shuts them down in reverse order. Tests build one in @Before and stop it in @After.
 */
package com.elvalio.itelmobiledialer;

import java.net.InetSocketAddress;

import standin.Accounts;
import standin.BillingServer;
import standin.OperatorServers;
import standin.TopUpServer;

/**
 * The operator's stand-in servers on loopback, provisioning on the port that the setting provisioning.servers
 * (set for every run by the pom) names, billing and top-up provisioned through it.
 */
public class StandIns {

    public final OperatorServers servers;
    public final BillingServer billing;
    public final TopUpServer topUp;

    public StandIns() throws Exception {
        int provisioningPort = Integer.parseInt(System.getProperty("provisioning.servers").split(":")[1]);
        servers = OperatorServers.start(new Accounts(), provisioningPort);
        billing = new BillingServer(servers);
        billing.start();
        servers.setBillingUrl(billing.getUrl());
        topUp = new TopUpServer(servers.accounts);
        topUp.start();
        servers.setTopupAddress(new InetSocketAddress(OperatorServers.HOST, topUp.getPort()));
    }

    public void stop() throws Exception {
        topUp.stop();
        billing.stop();
        servers.stop();
    }
}
