/*
 * Uploads a CSV file and lets the user review how it was parsed, inside a two-page Echo2 window
 * that talks to the ad hoc module through its controller. The first page holds a file picker and
 * an encoding choice. fileUpload reads the uploaded bytes into a CSVPropsVO, sends them in a
 * DataUpload request, stores the parsed properties from the response in csvProps, and then
 * replaces the page with delimiter and encoding selectors and a column preview table. The table
 * renderers record their editable fields in nameFields and patternFields by row. ApplyListener
 * copies those edits and selections back into csvProps and resends it, either to re-parse or, from
 * OK, to close and refresh the module.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.report.database.csvdata.CsvDelimiters;

import echopointng.TableEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * CSV Upload and Definition Dialog
 */
public class CsvUploadDialog extends WindowPane implements UploadListener
{

    /**
     * Sends every request, supplies the upload limit in kilobytes, and is refreshed after OK.
     */
    private final AdHocModule controller;

    private final Msg messages;

    /**
     * Built on the upload page and reused on the result page, so the encoding picked before the
     * upload is still selected afterwards.
     */
    private SelectField encodingSelect;

    /**
     * Exists only after buildResultPage. ApplyListener casts its selected item to DelimiterItem.
     */
    private SelectField delimiterSelect;

    /**
     * ApplyListener tells OK apart from a selector change by comparing the event source with this
     * field. It is also the focus target after the last name field.
     */
    private Button okButton;

    private Button cancelButton;

    /**
     * Kept so ApplyListener can swap in a new model after a refresh response.
     */
    private TableEx previewTable;

    /**
     * Null until the first upload response arrives. ApplyListener writes into it and sends it as
     * the page's user choices.
     */
    private CSVPropsVO csvProps;

    /**
     * list of preselected delimiter items. Used in the selection box.
     */
    private List<DelimiterItem> delimiterItems;

    /**
     * Row index to name field, filled by ColumnNameRenderer whenever the table renders.
     * ApplyListener reads it back by the same index.
     */
    private Map<Integer, TextField> nameFields = new HashMap<>();

    /**
     * Row index to pattern selector. Columns without patterns get a null value.
     */
    private Map<Integer, SelectField> patternFields = new HashMap<>();

    /**
     * Shared by the delimiter and encoding selectors, whose events always count as refresh
     * requests because their source is never okButton.
     */
    private ApplyListener applyListener = new ApplyListener();

    /**
     * Creates a new dialog.
     * 
     * @param controller {@link AdHocModule}
     * @param messages {@link Msg}
     */
    public CsvUploadDialog(AdHocModule controller, Msg messages)
    {
        this.controller = controller;
        this.messages = messages;
        // One item per CsvDelimiters constant in enum order. buildResultPage and findDelimiterItem
        // depend on this list.
        this.delimiterItems = new ArrayList<>();
        for( CsvDelimiters delimiter : CsvDelimiters.values() )
        {
            delimiterItems.add( new DelimiterItem( delimiter ) );
        }
        buildUploadPage();
    }

    /**
     * Create a basic layout for the first dialog page with a file select dialog and an encoding selection dialog.
     */
    private void buildUploadPage()
    {
        setStyleName( AdHocStyles.windowDialog.getName() );
        setTitle( messages.getMsg( "csv.title" ) );
        setHeight( new Extent( 210 ) );
        setWidth( new Extent( 500 ) );
        Column column = new Column();
        column.setInsets( new Insets( 10 ) );
        column.setCellSpacing( new Extent( 5 ) );

        // The selected item string is later sent as the encoding name. Index 0 makes UTF-8 the
        // default.
        encodingSelect = new SelectField( new String[]{ "UTF-8", "cp1252" } );
        encodingSelect.setWidth( new Extent( 99, 2 ) );
        encodingSelect.setSelectedIndex( 0 );
        // Has no effect. On the result page ApplyListener is added as a further listener on the
        // same field.
        encodingSelect.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // nothing to do here
            }
        } );
        encodingSelect.setStyleName( AdHocStyles.defaultSelect.getName() );

        UploadSelect uploadSelect = new UploadSelect();
        uploadSelect.setStyleName( AdHocStyles.pageBackground.getName() );
        uploadSelect.setHeight( new Extent( 40 ) );
        uploadSelect.setWidth( new Extent( 99, 2 ) );
        try
        {
            uploadSelect.addUploadListener( this );
        }
        catch( TooManyListenersException e )
        {
            // should not happen
        }
        // A positive limit is shown in the label, for example a limit of 500 gives " (max. 500
        // kb):". A limit of zero or less shows only the colon.
        column.add( createLabel( messages.getMsg( "csv.selectFile" )
            + ( controller.getUploadLimit() > 0 ? " (max. " + controller.getUploadLimit() + " kb):" : ":" ) ) );
        column.add( uploadSelect );
        column.add( createLabel( messages.getMsg( "csv.selectEncoding" ) ) );
        column.add( encodingSelect );
        add( column );
    }

    /**
     * Build the layout of the second dialog page which is shown after a CSV file has been uploaded.
     * <p>
     * This page contains the parsed CSV attributes and the parsed columns from the CSV file.
     * 
     * @param csvProps {@link CSVPropsVO} containing previously parsed properties and columns
     */
    private void buildResultPage( CSVPropsVO csvProps )
    {
        // The height grows from 210 to 370 to fit the table. removeAll drops the upload column so
        // the split pane becomes the only content.
        setHeight( new Extent( 370 ) );
        removeAll();
        SplitPane splitPane = new SplitPane( 6, new Extent( 30 ) );
        splitPane.setStyleName( AdHocStyles.splitDefault.getName() );

        // part 1, the CSV properties
        Column column = new Column();
        column.setCellSpacing( new Extent( 5 ) );
        column.setInsets( new Insets( 10 ) );

        column.add( createLabel( messages.getMsg( "csv.result" ) ) );
        Grid propertyPane = new Grid( 2 );
        column.add( propertyPane );
        propertyPane.setWidth( new Extent( 99, 2 ) );
        // delimiter
        propertyPane.add( createLabel( messages.getMsg( "csv.delimiter" ) ) );
        delimiterSelect = new SelectField( delimiterItems.toArray() );
        delimiterSelect.setWidth( new Extent( 99, 2 ) );
        // Preselects the item matching the parsed separator character. findDelimiterItem returns
        // null when no constant matches.
        delimiterSelect.setSelectedItem( findDelimiterItem( csvProps.getSeparator() ) );
        delimiterSelect.addActionListener( applyListener );
        delimiterSelect.setStyleName( AdHocStyles.defaultSelect.getName() );
        propertyPane.add( delimiterSelect );
        // encoding
        propertyPane.add( createLabel( messages.getMsg( "csv.encoding" ) ) );
        // The same encodingSelect component moves from the removed upload column into this grid,
        // with the server's encoding preselected.
        encodingSelect.setSelectedItem( csvProps.getEncoding() );
        encodingSelect.addActionListener( applyListener );
        encodingSelect.setStyleName( AdHocStyles.defaultSelect.getName() );
        propertyPane.add( encodingSelect );

        // part 2. the columns
        ColumnLayoutData columnLayoutData = new ColumnLayoutData();
        columnLayoutData.setAlignment( new Alignment( 4, 4 ) );

        column.add( createLabel( messages.getMsg( "csv.columns" ) ) );
        column.add( createPreviewTable( csvProps ) );

        // part 3. the buttons
        okButton = new Button( messages.getMsg( "OK" ) );
        // A separate ApplyListener instance works the same way because the OK case is detected by
        // event source, not by listener identity.
        okButton.addActionListener( new ApplyListener() );
        okButton.setStyleName( AdHocStyles.buttonSmall.getName() );
        cancelButton = new Button( messages.getMsg( "Cancel" ) );
        cancelButton.setStyleName( AdHocStyles.buttonSmall.getName() );
        cancelButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Cancel sends a CSV page without user choices and closes the window only once the
                // response comes back.
                Request request = new Request( AHCommand.DataUpload,
                                               new Page( PageType.CSVData, null, null ),
                                               null );
                controller.sendRequest( request, new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent e )
                    {
                        userClose();
                    }
                }, AHCommand.DataUpload.name(), false );
            }
        } );
        Row buttonRow = new Row();
        buttonRow.setCellSpacing( new Extent( 5 ) );
        buttonRow.setLayoutData( columnLayoutData );
        buttonRow.add( okButton );
        buttonRow.add( cancelButton );
        Column buttonColumn = new Column();
        buttonColumn.add( buttonRow );

        // build the page
        splitPane.add( buttonColumn );
        splitPane.add( column );
        add( splitPane );
    }

    /**
     * Helper method to create a Echo label with the same style.
     */
    private Label createLabel( String text )
    {
        Label label = new Label( text );
        label.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        return label;
    }

    /**
     * Find the delimiter item to the given character
     * 
     * @param delimiter {@link char}
     * @return {@link DelimiterItem} or null if none found
     */
    private DelimiterItem findDelimiterItem( char delimiter )
    {
        // Linear search that returns the first item whose delimiter character equals the argument.
        for( DelimiterItem item : delimiterItems )
        {
            if( item.getCsvDelimiter().getDelimiter() == delimiter )
            {
                return item;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fileUpload( UploadEvent event )
    {
        // The upload limit is in kilobytes, and a limit of zero or less means no limit. For example, a
        // limit of 500 allows at most 512000 bytes.
        int maxSize = controller.getUploadLimit() > 0 ? controller.getUploadLimit() * 1024 : Integer.MAX_VALUE;
        // An oversized upload shows an error, closes its stream and returns, so no request is
        // sent.
        if( event.getSize() > maxSize )
        {
            new MessageDialog( messages.getMsg( "csv.error.title" ),
                               messages.getMsg( "csv.error.tooLarge" ),
                               2 );
            try
            {
                event.getInputStream().close();
            }
            catch( IOException e )
            {
                // canot close the stream, don't care
            }
            return;
        }
        InputStream inStream = event.getInputStream();
        // The buffer is presized to the reported size. The loop copies 16 KB chunks until read
        // returns -1 at end of stream.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream( event.getSize() );
        byte[] chunk = new byte[16384];
        int length;
        try
        {
            while( ( length = inStream.read( chunk ) ) >= 0 )
            {
                outStream.write( chunk, 0, length );
            }
            inStream.close();
            outStream.close();
        }
        catch( IOException e )
        {
            // On a read failure the message includes the exception text, and the method returns
            // without sending anything.
            new MessageDialog( messages.getMsg( "csv.error.title" ),
                               messages.getMsg( "csv.error.general", e.getMessage() ),
                               e,
                               2 );
            try
            {
                event.getInputStream().close();
            }
            catch( IOException e1 )
            {
                // cannot close stream, not much to worry about
            }
            return;
        }
        CSVPropsVO csv = new CSVPropsVO();
        csv.setCsvData( outStream.toByteArray() );
        // The encoding chosen on the upload page travels with the bytes so the server decodes with
        // it.
        csv.setEncoding( encodingSelect.getSelectedItem().toString() );
        String filename = event.getFileName();
        // Keeps only the part after the last path separator, so "data/sales.csv" becomes
        // "sales.csv" and "C:\tmp\x.csv" becomes "x.csv". A separator counts only when its first
        // occurrence is after index 0.
        if( filename != null )
        {
            if( filename.indexOf( '/' ) > 0 )
            {
                filename = filename.substring( filename.lastIndexOf( '/' ) + 1 );
            }
            if( filename.indexOf( '\\' ) > 0 )
            {
                filename = filename.substring( filename.lastIndexOf( '\\' ) + 1 );
            }
        }
        csv.setName( filename );

        // The response's current page carries the parsed CSVPropsVO. It is stored in csvProps
        // before the result page is built, because ApplyListener edits that object.
        Request request = new Request( AHCommand.DataUpload, new Page( PageType.CSVData, csv, null ), null );
        controller.sendRequest( request, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                IResponse response = (IResponse)e.getSource();
                csvProps = (CSVPropsVO)response.getCurrentPage().getUserChoices();
                buildResultPage( csvProps );
            }
        }, AHCommand.DataUpload.name(), false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidFileUpload( UploadEvent event )
    {
        // Only empty uploads produce a message here. Other invalid uploads return silently.
        if( event.getSize() == 0 )
        {
            new MessageDialog( messages.getMsg( "csv.error.title" ),
                               messages.getMsg( ErrorCodes.uploadEmpty.getI18nKey() ),
                               2 );
            try
            {
                event.getInputStream().close();
            }
            catch( IOException e1 )
            {
                // cannot close stream
            }
            return;
        }
    }

    /**
     * Create the table to show the parsed CSV columns.
     * 
     * @return the table
     */
    private Table createPreviewTable( CSVPropsVO csvProps )
    {
        // Assigned to the field before returning so ApplyListener can later replace the model.
        previewTable = new TableEx( new ColumnTableModel( csvProps ) );
        // Renderers are chosen by the marker classes from ColumnTableModel.getColumnClass: Integer
        // for type, String for name, java.sql.Date for pattern. Each cell's value is the whole
        // ColumnDescription.
        previewTable.setDefaultRenderer( Integer.class, new ColumnTypeRenderer() );
        previewTable.setDefaultRenderer( String.class, new ColumnNameRenderer() );
        previewTable.setDefaultRenderer( java.sql.Date.class, new ColumnPatternRenderer() );
        // Headers are disabled buttons labelled with the text from getColumnName.
        previewTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Button button = new Button( value.toString() );
                button.setStyleName( AdHocStyles.buttonInTableHeader.getName() );
                button.setEnabled( false );
                return button;
            }

        } );
        previewTable.setStyleName( AdHocStyles.tableUpload.getName() );
        previewTable.setWidth( new Extent( 99, 2 ) );
        return previewTable;
    }

    /**
     * Internal apply and OK listener. Updates al properties
     */
    private class ApplyListener implements ActionListener
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // True only for the OK button. Delimiter and encoding changes give false.
            final boolean fromOk = e.getSource() == okButton;
            // The current selector values go into csvProps first, so both the refresh and the OK
            // request carry them.
            csvProps.setSeparator( ( (DelimiterItem)delimiterSelect.getSelectedItem() ).getCsvDelimiter()
                                                                                       .getDelimiter() );
            csvProps.setEncoding( encodingSelect.getSelectedItem().toString() );
            List<ColumnDescription> columns = csvProps.getColumns();
            // The loop is bounded by the smaller of the column count and the recorded field count.
            // Blank names keep the parsed name, and other names are trimmed, so "  Total " becomes
            // "Total".
            for( int i = 0; i < Math.min( columns.size(), nameFields.size() ); i++ )
            {
                String name = nameFields.get( i ).getText();
                if( name != null && name.trim().length() > 0 )
                {
                    columns.get( i ).setName( name.trim() );
                }
            }
            // Stores the chosen pattern index per column. Null entries left by
            // ColumnPatternRenderer for columns without patterns are skipped.
            for( int i = 0; i < Math.min( columns.size(), patternFields.size() ); i++ )
            {
                SelectField field = patternFields.get( i );
                if( field != null )
                {
                    columns.get( i ).setUsePattern( field.getSelectedIndex() );
                }
            }
            // Only the OK button sends null preferences. A delimiter or encoding change sends the
            // REQUEST_REFRESH status under KEY_UPLOAD_STATUS, and the response carries the
            // re-parsed properties instead of closing the dialog.
            Map preferences = null;
            if( !fromOk )
            {
                preferences = new HashMap<>();
                preferences.put( AHConstants.KEY_UPLOAD_STATUS, new XMLSerializableString( AHConstants.UploadStatus.REQUEST_REFRESH.name() ) );
            }
            Request request = new Request( AHCommand.DataUpload,
                                           new Page( PageType.CSVData, csvProps, null ),
                                           preferences );
            controller.sendRequest( request, new ActionListener()
            { // set values to upload dialog
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    IResponse response = (IResponse)e.getSource();
                    // On refresh, the re-parsed properties replace csvProps. The new model makes
                    // the renderers refill nameFields and patternFields, and both selectors are
                    // reset to the server's values. On OK, the window closes and the module
                    // refreshes.
                    if( !fromOk )
                    {
                        csvProps = (CSVPropsVO)response.getCurrentPage().getUserChoices();
                        previewTable.setModel( new ColumnTableModel( csvProps ) );
                        delimiterSelect.setSelectedItem( findDelimiterItem( csvProps.getSeparator() ) );
                        encodingSelect.setSelectedItem( csvProps.getEncoding() );
                    }
                    else
                    {
                        userClose();
                        controller.refresh( null, true );
                    }
                }
            }, AHCommand.DataUpload.name(), false );
        }

    }

    /**
     * Renderer for the type of a column, shown as icon and localized type name.
     */
    private class ColumnTypeRenderer implements TableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, final int column, final int row )
        {
            final ColumnDescription columnDescription = (ColumnDescription)value;
            // The label text comes from the message key "type.adhoc.nr" plus the numeric type, so
            // type 3 uses "type.adhoc.nr3". The icon comes from TypeIcons for the same type.
            int columnType = columnDescription.getType();
            ImageReference imageReference = TypeIcons.getIcon( columnType );
            Label labelTypeIcon = new Label( messages.getMsg( "type.adhoc.nr" + columnType ), imageReference );
            labelTypeIcon.setIconTextMargin( new Extent( 5 ) );
            labelTypeIcon.setStyleName( "plain" );
            Column column1 = new Column();
            column1.setInsets( new Insets( 5, 0, 5, 0 ) );
            column1.add( labelTypeIcon );

            return column1;
        }
    }

    /**
     * Renderer for the name of a column as an editable text field. Enter moves the focus to the next field.
     */
    private class ColumnNameRenderer implements TableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, final int row )
        {
            final TextField textField = new TextField();
            final ColumnDescription columnDescription = (ColumnDescription)value;
            textField.setText( columnDescription.getName() );
            textField.setEnabled( true );
            textField.setWidth( new Extent( 99, 2 ) );
            // Enter moves focus to the next row's name field. For the last row no entry exists, so
            // with 3 columns row 2 looks up key 3, finds nothing and focuses OK.
            textField.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TextField next = nameFields.get( row + 1 );
                    if( next != null )
                    {
                        ApplicationInstance.getActive().setFocusedComponent( next );
                    }
                    else
                    {
                        ApplicationInstance.getActive().setFocusedComponent( okButton );
                    }

                }
            } );
            // Records the field under its row so ApplyListener can read the typed name. A
            // re-render replaces the entry for that row.
            nameFields.put( row, textField );
            return textField;
        }

    }

    /**
     * Renderer for the date pattern of a column as a selection of its patterns. Columns without patterns stay empty.
     */
    private class ColumnPatternRenderer implements TableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, final int row )
        {
            final ColumnDescription columnDescription = (ColumnDescription)value;
            // The field is recorded so that ApplyListener sends the chosen pattern. A column without patterns gets a
            // null entry, which ApplyListener skips.
            if( columnDescription.getPatterns() == null )
            {
                patternFields.put( row, null );
                return new Label();
            }
            SelectField patternField = new SelectField( columnDescription.getPatterns() );
            // Preselects the column's current pattern index, the same index ApplyListener later
            // writes back.
            patternField.setSelectedIndex( columnDescription.getUsePattern() );
            patternField.setStyleName( AdHocStyles.defaultSelect.getName() );
            patternFields.put( row, patternField );
            return patternField;
        }
    }

    /**
     * Table model for the columns found in the CSV file. The model also renders the table headers with custom strings.
     */
    private class ColumnTableModel extends DefaultTableModel
    {

        private List<ColumnDescription> columns;

        private boolean hasPatterns;

        /**
         * hasPatterns becomes true as soon as any column has patterns, which adds the third,
         * date-pattern column. Without it only type and name are shown, and patternFields stays
         * empty.
         */
        public ColumnTableModel( CSVPropsVO csvProps )
        {
            columns = csvProps.getColumns();
            if( columns != null )
            {
                for( ColumnDescription columnDescription : columns )
                {
                    if( columnDescription.getPatterns() != null )
                    {
                        hasPatterns = true;
                        break;
                    }
                }
            }
        }

        @Override
        public int getRowCount()
        {
            // A null column list gives an empty table instead of failing.
            return columns != null ? columns.size() : 0;
        }

        @Override
        public int getColumnCount()
        {
            return hasPatterns ? 3 : 2;
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            // Every table column gets the same ColumnDescription for a row, and the renderer picks
            // which attribute to show. Rows outside the list give null.
            if( row < 0 || columns == null || row >= columns.size() )
            {
                return null;
            }
            return columns.get( row );
        }

        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            // The returned classes only select renderers and are not the data type of the cell
            // value.
            switch( columnIndex )
            {
                case 0:
                    return Integer.class;
                case 1:
                    return String.class;
                default:
                    return java.sql.Date.class;
            }

        }

        /**
         * Header texts are localized. Index 2 and above use the date format label.
         */
        @Override
        public String getColumnName( int column )
        {
            switch( column )
            {
                case 0:
                    return messages.getMsg( "store.upload.type" );
                case 1:
                    return messages.getMsg( "store.upload.name" );
                default:
                    return messages.getMsg( "store.upload.dateFormat" );
            }

        }

    }

    /**
     * Bean to hold the pair of {@link CsvDelimiters} and its local name.
     */
    private class DelimiterItem
    {
        private final CsvDelimiters delimiter;

        /**
         * Creates a new item.
         * 
         * @param delimiter {@link CsvDelimiters}
         */
        public DelimiterItem( CsvDelimiters delimiter )
        {
            this.delimiter = delimiter;
        }

        /**
         * @return the csvDelimiter
         */
        public CsvDelimiters getCsvDelimiter()
        {
            return delimiter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // The text shown in the delimiter selector is the message for "delimiter." plus the
            // enum constant's name.
            return messages.getMsg( "delimiter." + delimiter.name() );
        }
    }

}
