/*
 * Tests drive the CSV upload dialog through an EchoTestContainer session: each test opens a
 * session, uploads bytes under a file name, then finds the dialog's Echo2 components by type and
 * checks what they show. The first test checks that a cp1252 file separated by semicolons is
 * detected with its delimiter and encoding, is shown with column names and types, and is parsed
 * again when the delimiter changes. The other two check the error message for an empty file and
 * that an upload limit of zero accepts a file.
 */
package com.inet.remote.gui.modules.adhoc.components;

import static com.inet.remote.gui.modules.adhoc.EchoTestContainer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.io.LocalRequestHandler;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.EchoTestContainer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import nextapp.echo2.app.Label;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;

import org.junit.jupiter.api.Test;

/**
 * The CSV upload dialog of the ad-hoc module, fed with uploaded files.
 */
public class CsvUploadDialogTest
{
    @Test
    public void showsParsedFileAndParsesAnewOnChange() throws Exception
    {
        try( EchoTestContainer container = new EchoTestContainer() )
        {
            // The bytes are encoded in cp1252, so the non-ASCII character gives a byte that the
            // encoding detection has to pick up; each line has three values separated by
            // semicolons.
            byte[] csv = "Region;Amount;Date\nS\u00fcd;12.5;01/02/2024\nNorth;7;03/04/2024\n".getBytes( Charset.forName( "cp1252" ) );
            CsvUploadDialog dialog = container.open().upload( "C:\\data\\sales.csv", csv );
            // The dialog's select fields come in search order: the first is the delimiter and the
            // second is the encoding.
            List<SelectField> selects = find( dialog, SelectField.class );
            SelectField delimiter = selects.get( 0 );
            assertEquals( "Semicolon (;)", delimiter.getSelectedItem().toString() );
            assertEquals( "cp1252", selects.get( 1 ).getSelectedItem() );
            Table table = find( dialog, Table.class ).get( 0 );
            // Validating builds the table's cell components, so the header text fields and the
            // type labels can be found inside it.
            table.validate();
            assertEquals( "Region Amount Date", find( table, TextField.class ).stream().map( TextField::getText ).collect( Collectors.joining( " " ) ) );
            // Labels without text are dropped, so only the detected type names of the three
            // columns remain.
            assertEquals( "Text Number Date", find( table, Label.class ).stream().map( Label::getText ).filter( t -> t != null ).collect( Collectors.joining( " " ) ) );
            // The first select field inside the table is the pattern choice of the date column,
            // and two patterns fit its sample values.
            SelectField patterns = find( table, SelectField.class ).get( 0 );
            assertEquals( 2, patterns.getModel().size() );
            patterns.setSelectedIndex( 1 );
            // The model has one row per CSV column, and Echo2's getValueAt takes the column first,
            // so this is the description of the third column, the date. It is kept so the test can
            // later check that the chosen pattern was stored in it.
            ColumnDescription date = (ColumnDescription)table.getModel().getValueAt( 2, 2 );

            // a change sends the chosen pattern and parses the file anew
            delimiter.setSelectedIndex( 0 );
            // The action is fired as a client selection would fire it; the listener then stores
            // the pattern and parses the file again with the new delimiter.
            delimiter.processInput( SelectField.INPUT_ACTION, null );
            assertEquals( 1, date.getUsePattern() );
            assertEquals( "Comma (,)", delimiter.getSelectedItem().toString() );
            // With a comma delimiter each line is one single column, so the table keeps only one
            // row.
            assertEquals( 1, table.getModel().getRowCount() );
        }
    }

    @Test
    public void emptyFileGivesError() throws Exception
    {
        try( EchoTestContainer container = new EchoTestContainer() )
        {
            EchoTestContainer.Session session = container.open();
            session.upload( "empty.csv", new byte[0] );
            // An empty upload opens a message dialog in the default window instead of a CSV
            // dialog.
            MessageDialog message = find( session.app.getDefaultWindow(), MessageDialog.class ).get( 0 );
            assertEquals( "The uploaded file is empty.", find( message, Label.class ).get( 0 ).getText() );
        }
    }

    @Test
    public void zeroLimitTakesTheFile() throws Exception
    {
        try( EchoTestContainer container = new EchoTestContainer() )
        {
            EchoTestContainer.Session session = container.open();
            // the module opened anew in the session with an upload limit of zero, that is without a limit
            LocalRequestHandler engine = new LocalRequestHandler();
            session.module = new AdHocModule( engine, engine, 0 );
            CsvUploadDialog dialog = session.upload( "sales.csv", "Region;Amount\nNorth;7\n".getBytes( StandardCharsets.UTF_8 ) );
            // No message dialog means the file was not rejected, even with a limit of zero.
            assertEquals( 0, find( session.app.getDefaultWindow(), MessageDialog.class ).size() );
            // One table row per CSV column, so the two columns Region and Amount give two rows.
            assertEquals( 2, find( dialog, Table.class ).get( 0 ).getModel().getRowCount() );
        }
    }
}
