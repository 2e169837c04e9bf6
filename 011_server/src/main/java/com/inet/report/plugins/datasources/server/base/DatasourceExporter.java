/*
 * Builds an XML export in memory from a download request's list of ids. Each id is looked up in
 * the configuration manager, and the sources that are found are written in one call. The file name
 * offered for the download is always the same.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.server.data.DownloadDatasourceRequestHandler;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Writes data sources as XML file, which {@link DatasourceImporter} reads.
 */
public class DatasourceExporter
{
    /**
     * Exports the data sources of a download request.
     *
     * @param request the ids of the data sources; unknown ids are skipped
     * @return the XML
     */
    public FastByteArrayOutputStream export( DownloadDatasourceRequestHandler request )
    {
        // Ids without a stored data source map to null and are filtered out, so an unknown id
        // shortens the export instead of failing it. The remaining sources keep the order of the
        // ids.
        List<DataSourceConfiguration> datasources = request.getDatasourceIDs().stream().map( DataSourceConfigurationManager::getDataSource ).filter( Objects::nonNull ).collect( Collectors.toList() );
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        // All sources go into one document, which is the form that DatasourceImporter reads back.
        DataSourceConfigurationManager.writeDataSourceConfigurations( datasources, out );
        return out;
    }

    /**
     * @return the file name of the export
     */
    public String getFileName()
    {
        return "datasources.xml";
    }
}
