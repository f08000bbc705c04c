/*
 * Parses four XML-backed document classes from inline strings and checks what each one exposes.
 * The form login document gives its action URL, gives its fields sorted by name, and builds a post
 * list. The label/value document pairs labels with values by item, and the items list gives names
 * and values in document order. The last test checks that parsing leaves external entities and
 * DTDs unread. The tests share no state beyond the temporary folder rule, which gives each test
 * its own files.
 */
package com.veltatia.android.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDocumentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formLoginReadsActionAndSortedParamsAndAddsPostList() throws Exception {
        USNTFormLoginDocument doc = new USNTFormLoginDocument("<r><form_login>"
                + "<form_action_url>http://localhost/login</form_action_url><form_fields>"
                + "<n>user</n><v>jane</v><n>pass</n><v>Secret1</v></form_fields></form_login></r>");
        assertEquals("http://localhost/login", doc.getActionUrl());
        // The XML gives user before pass, yet the list is sorted by parameter name, so pass comes
        // first.
        assertEquals("[pass=Secret1, user=jane]", doc.getParamsAsList().toString());
        doc.putParam("extra", "1");
        doc.generatePostList();
        // After extra is added, the post list has each parameter name prefixed with a colon,
        // space-separated, in name order: extra, pass, user.
        assertEquals(":extra :pass :user", doc.getParam("un_form_post_list").getValue());
    }

    @Test
    public void labelValueDocumentGivesLabelsValuesAndList() throws Exception {
        // The second state gives value before label, and its label and value still stay paired by
        // item.
        USNTLabelValueDocument doc = new USNTLabelValueDocument("<states><state><label>New York</label>"
                + "<value>NY</value></state><state><value>NJ</value><label>New Jersey</label></state></states>");
        assertEquals(Arrays.asList("New York", "New Jersey"), Arrays.asList(doc.getLabels()));
        assertEquals(Arrays.asList("NY", "NJ"), Arrays.asList(doc.getValues()));
        String[][] arrays = doc.toArrays();
        // Row 0 of toArrays holds labels and row 1 holds values, so column 1 is the second state:
        // New Jersey and NJ.
        assertEquals("New Jersey|NJ", arrays[0][1] + "|" + arrays[1][1]);
        assertEquals("state", doc.getListName());
        assertEquals(2, doc.countItems());
        // A list with no items has no item element name to report, so the name comes back empty.
        assertEquals("", new USNTLabelValueDocument("<states/>").getListName());
    }

    @Test
    public void itemsListGivesNamesValuesAndExistence() throws Exception {
        USNTXMLItemsList list = new USNTXMLItemsList("<r><title>Bill</title><amount>12.50</amount></r>");
        // Names come back in document order, not sorted.
        assertEquals(Arrays.asList("title", "amount"), list.getItemNames());
        assertEquals("12.50", list.getValue("amount"));
        assertTrue(list.elementExists("title"));
        assertFalse(list.elementExists("due"));
    }

    @Test
    public void externalEntitiesAndDtdsAreNotLoaded() throws Exception {
        File secret = tmp.newFile("secret.txt");
        Files.writeString(secret.toPath(), "SECRET");
        File dtd = tmp.newFile("doc.dtd");
        Files.writeString(dtd.toPath(), "<!ATTLIST r a CDATA \"LOADED\">");
        // The entity e points at a file holding SECRET, and the external DTD would give r a
        // default attribute a.
        USNTXMLItemsList list = new USNTXMLItemsList("<!DOCTYPE r SYSTEM \"" + dtd.toURI()
                + "\" [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><r><i>&e;</i></r>");
        // The entity is not expanded, so i has empty text.
        assertEquals("", list.getValue("i"));
        // The DTD was not read, so its default attribute never appears on the root.
        assertNull(list.doc.getRootElement().attributeValue("a"));
    }
}
