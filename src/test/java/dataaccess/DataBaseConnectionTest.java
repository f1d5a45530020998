/*
 * Integration tests for DataBaseConnection, run against the library database with its utilizatori
 * table. Each test opens a fresh connection, inserts the fixed test.admin and test.client rows as
 * needed, and asserts on counts, single attribute values, login results and the HTML returned by
 * getTableContent. After each test, a separate connection deletes both test users, so the next
 * test starts from the same table. One test uses reflection to create and drop a temporary table
 * with a composite key.
 */
package dataaccess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// teste pe baza de date librarie pregatita de db/setup.sh; fiecare test lasa tabela cum a gasit-o
public class DataBaseConnectionTest {
    private static final String TABEL = "utilizatori";
    private static final String ADMIN = "test.admin,parola1,administrator,Ana,Pop";
    private static final String CLIENT = "test.client,parola2,client,Ion,Popa";

    /**
     * Any output the connection writes is collected in a StringWriter and never checked, so it
     * stays out of the test log.
     */
    private final PrintWriter out = new PrintWriter(new StringWriter());
    private DataBaseConnection db;

    @BeforeEach
    public void conectare() {
        db = new DataBaseConnection();
    }

    // sterge utilizatorii de test printr-o conexiune noua, oricum ar fi ramas cea a testului, apoi le inchide pe amandoua
    @AfterEach
    public void curatare() {
        DataBaseConnection curatare = new DataBaseConnection();
        curatare.deleteRecordsFromTable(TABEL, "test.admin", out);
        curatare.deleteRecordsFromTable(TABEL, "test.client", out);
        curatare.closeConnection();
        // Closed after the cleanup, because a test may already have closed db itself.
        db.closeConnection();
    }

    @Test
    public void conectareSiInchidere() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        // Opening and closing a second connection must not affect db.
        DataBaseConnection alta = new DataBaseConnection();
        alta.closeConnection();
        assertTrue(db.getNumberofRecords(TABEL) >= 1);
        db.closeConnection();
        // Once its connection is closed, the count is expected to come back as 0 rather than
        // throw.
        assertEquals(0, db.getNumberofRecords(TABEL));
    }

    @Test
    public void structuraTabelei() {
        assertEquals("numeutilizator,parola,rol,prenume,nume", db.getTableStructure(TABEL));
        assertTrue(db.isAttributeOfTable(TABEL, "parola"));
        assertFalse(db.isAttributeOfTable(TABEL, "pret"));
    }

    @Test
    public void cheiaPrimara() {
        assertEquals("numeutilizator", db.getPrimaryKeys(TABEL));
        assertTrue(db.isPrimaryKey(TABEL, "numeutilizator"));
        assertFalse(db.isPrimaryKey(TABEL, "parola"));
    }

    @Test
    public void numarulInregistrarilor() {
        // Counts are compared relative to the starting value, because the table may already hold
        // other rows.
        int inainte = db.getNumberofRecords(TABEL);
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        db.insertRecordsIntoTable(TABEL, CLIENT, out);
        assertEquals(inainte + 2, db.getNumberofRecords(TABEL));
    }

    @Test
    public void continutulTabelei() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        db.insertRecordsIntoTable(TABEL, CLIENT, out);
        String conditie = "numeutilizator IN ('test.admin','test.client')";

        String simplu = db.getTableContent(TABEL, conditie, "numeutilizator DESC", null, false, null, null);
        // An index greater than 0 means the cell was found after the table's opening markup; the
        // next assertion checks that DESC puts test.client before test.admin.
        assertTrue(simplu.indexOf("<td>test.client</td>") > 0);
        assertTrue(simplu.indexOf("<td>test.client</td>") < simplu.indexOf("<td>test.admin</td>"));
        assertFalse(simplu.contains("<input"));

        String grupat = db.getTableContent(TABEL, conditie, "numeutilizator", "numeutilizator", false, null, null);
        assertTrue(grupat.indexOf("<td>test.admin</td>") > 0);
        assertTrue(grupat.indexOf("<td>test.client</td>") > grupat.indexOf("<td>test.admin</td>"));

        String filtrat = db.getTableContent(TABEL, "numeutilizator='test.admin'", null, null, false, null, null);
        assertTrue(filtrat.contains("<td>Ana</td>"));
        assertFalse(filtrat.contains("test.client"));

        // Each extra column name should show up as a header and as a size 2 input in rows that are
        // not being edited.
        ArrayList<String> extra = new ArrayList<String>(List.of("cantitate"));
        String editabil = db.getTableContent(TABEL, conditie, null, null, true, "test.admin", extra);
        assertTrue(editabil.contains("<th>cantitate</th>"));
        // Only the row whose key matches test.admin gets value inputs named column_key;
        // test.client stays as plain cells.
        assertTrue(editabil.contains("name=\"parola_test.admin\" value=\"parola1\""));
        assertTrue(editabil.contains("<td>parola2</td>"));
        assertFalse(editabil.contains("parola_test.client"));
        // The edited row gets an editare2 control, while the other rows get editare1 and stergere
        // controls; an add row with column_adaugare inputs follows.
        assertTrue(editabil.contains("name=\"editare2_test.admin\""));
        assertTrue(editabil.contains("name=\"editare1_test.client\""));
        assertTrue(editabil.contains("name=\"stergere_test.client\""));
        assertTrue(editabil.contains("name=\"cantitate_test.client\" size=\"2\""));
        assertTrue(editabil.contains("name=\"numeutilizator_adaugare\""));

        // Only prenume changes here; the double quotes must come out as &quot; in both plain cells
        // and input values.
        db.updateRecordsIntoTable(TABEL, "test.client,invalid,invalid,Ion \"Nelu\",invalid", out);
        assertTrue(db.getTableContent(TABEL, conditie, null, null, false, null, null).contains("<td>Ion &quot;Nelu&quot;</td>"));
        assertTrue(db.getTableContent(TABEL, conditie, null, null, true, "test.client", null)
                   .contains("name=\"prenume_test.client\" value=\"Ion &quot;Nelu&quot;\""));
    }

    // cheia compusa apare cu valorile separate prin ",", forma pe care o primeste stergerea
    @Test
    public void continutulTabeleiCuCheieCompusa() throws Exception {
        // The private con field is read through reflection so the test can run raw SQL on the same
        // connection.
        Field con = DataBaseConnection.class.getDeclaredField("con");
        con.setAccessible(true);
        Statement comanda = ((Connection) con.get(db)).createStatement();
        comanda.execute("CREATE TABLE testcomenzi (comanda INT, isbn VARCHAR(20), cantitate INT, PRIMARY KEY (comanda, isbn))");
        try {
            db.insertRecordsIntoTable("testcomenzi", "1,c1,2", out);
            db.insertRecordsIntoTable("testcomenzi", "1,c2,3", out);
            // The composite key is written as its values joined by ",", in key column order.
            String tabel = db.getTableContent("testcomenzi", null, "isbn", null, true, "1,c2", null);
            assertTrue(tabel.contains("name=\"stergere_1,c1\""));
            assertTrue(tabel.contains("name=\"cantitate_1,c2\" value=\"3\""));
        } finally {
            // Dropped in finally, so a failed assertion still removes the table.
            comanda.execute("DROP TABLE testcomenzi");
        }
    }

    @Test
    public void valoareaUnuiAtribut() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        assertEquals("Ana", db.getAttributeValue(TABEL, "prenume", "test.admin"));
        // A key with no row gives null.
        assertNull(db.getAttributeValue(TABEL, "prenume", "test.absent"));
    }

    @Test
    public void adaugareaRefuzaValoareaInvalid() {
        // A list is rejected as soon as any element is exactly "invalid".
        assertTrue(db.isValid(new ArrayList<String>(List.of("a", "b"))));
        assertFalse(db.isValid(new ArrayList<String>(List.of("a", "invalid"))));
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        assertEquals("Pop", db.getAttributeValue(TABEL, "nume", "test.admin"));
        // The whole insert is refused because prenume is "invalid", so no test.client row exists
        // afterwards.
        db.insertRecordsIntoTable(TABEL, "test.client,parola2,client,invalid,Popa", out);
        assertNull(db.getAttributeValue(TABEL, "nume", "test.client"));
    }

    @Test
    public void editareaSareValorileInvalid() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        // Update skips each "invalid" field: parola and nume stay as they were, while rol and
        // prenume change.
        db.updateRecordsIntoTable(TABEL, "test.admin,invalid,client,Maria,invalid", out);
        assertEquals("parola1", db.getAttributeValue(TABEL, "parola", "test.admin"));
        assertEquals("client", db.getAttributeValue(TABEL, "rol", "test.admin"));
        assertEquals("Maria", db.getAttributeValue(TABEL, "prenume", "test.admin"));
        assertEquals("Pop", db.getAttributeValue(TABEL, "nume", "test.admin"));
    }

    @Test
    public void stergereaRefuzaValoareaInvalid() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        int inainte = db.getNumberofRecords(TABEL);
        // A delete whose key is "invalid" must leave the count unchanged.
        db.deleteRecordsFromTable(TABEL, "invalid", out);
        assertEquals(inainte, db.getNumberofRecords(TABEL));
        db.deleteRecordsFromTable(TABEL, "test.admin", out);
        assertEquals(inainte - 1, db.getNumberofRecords(TABEL));
        assertNull(db.getAttributeValue(TABEL, "nume", "test.admin"));
    }

    @Test
    public void rolulUtilizatorului() {
        db.insertRecordsIntoTable(TABEL, ADMIN, out);
        db.insertRecordsIntoTable(TABEL, CLIENT, out);
        // Role codes: 1 for administrator, 2 for client, 0 when the password is wrong.
        assertEquals(1, db.getUserRole("test.admin", "parola1"));
        assertEquals(2, db.getUserRole("test.client", "parola2"));
        assertEquals(0, db.getUserRole("test.admin", "gresita"));
    }

    @Test
    public void numeleAfisat() {
        db.insertRecordsIntoTable(TABEL, CLIENT, out);
        // The display name is prenume and nume joined by one space, and it is null when the login
        // fails.
        assertEquals("Ion Popa", db.getUserDisplayName("test.client", "parola2"));
        assertNull(db.getUserDisplayName("test.client", "gresita"));
    }
}
