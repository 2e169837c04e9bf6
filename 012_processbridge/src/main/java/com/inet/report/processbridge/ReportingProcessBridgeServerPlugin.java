/*
 * Registers two process bridge APIs with the server plugin manager. The first is built with the
 * constructor flag set to true and holds only the asynchrony helper class. The second holds the
 * reporting helper together with the engine, report properties and database tables classes. The
 * init, reset and restart hooks are empty, so registerExtension does all of the work.
 */
package com.inet.report.processbridge;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.ReportProperties;
import com.inet.report.processbridge.api.ApiHelper;
import com.inet.report.processbridge.api.AsynchronyApiHelper;

/**
 * Plugin class for the process bridge reporting server plugin.<br>
 * This plugin opens an api for reporting via process bridge.<br>
 *
 */
@PluginInfo(
        group = "interfaces;integration;reporting",
        id = "processbridge.reporting",
        dependencies = "processbridge;reporting",
        version = "24.4.239",
        flags = "optional")
public class ReportingProcessBridgeServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Register asynchrony api
        DefaultProcessBridgeApi asynchronyApi = new DefaultProcessBridgeApi(true);
        asynchronyApi.add(AsynchronyApiHelper.class);
        // Both APIs are registered under the same ProcessBridgeApi interface key, so the manager
        // receives two separate extensions for that one type.
        spm.register(ProcessBridgeApi.class, asynchronyApi);

        // Register reporting api
        DefaultProcessBridgeApi reportApi = new DefaultProcessBridgeApi();
        // This API uses the no-argument constructor, unlike the one above, and gets four classes
        // added in turn.
        reportApi.add(ApiHelper.class);
        reportApi.add(Engine.class);
        reportApi.add(ReportProperties.class);
        reportApi.add(DatabaseTables.class);
        // The API is handed to the manager only after all four classes have been added.
        spm.register(ProcessBridgeApi.class, reportApi);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

}
