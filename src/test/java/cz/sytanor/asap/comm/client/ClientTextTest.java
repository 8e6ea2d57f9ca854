/*
 * Round-trips values through the comm library's text and byte forms and checks the results. A
 * coordinate goes through toString and the string constructor, and interval strings become
 * milliseconds. An XML document goes through property expansion. A context is written to bytes and
 * read back, and the count each read returns must equal the number of bytes written.
 */
package cz.sytanor.asap.comm.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.Test;

/** The comm library's text forms: coordinates, intervals, XML, and the byte count of what it reads. */
public class ClientTextTest {

	@Test
	public void coordinateWithElevationComesBackFromItsText() {
		// Degrees are kept times one million, so 16.6 reads back as 16600000; no timestamp was
		// set, so none comes back.
		AsapCoord coord = new AsapCoord(new AsapCoord().setLon(16.6).setLat(49.2).setEle(250).toString());
		assertEquals(16600000, coord.getLon_1e6());
		assertEquals(49200000, coord.getLat_1e6());
		assertEquals(250, coord.getEle());
		assertEquals(AsapCoord.TIMESTAMP_NOT_SET, coord.getTimestamp());
	}

	@Test
	public void intervalCountsItsLastNumber() {
		// The expected values treat 1 min as 60000 ms: 60000 plus 30000 gives 90000, and 5 min
		// gives 300000.
		assertEquals(90000, TextUtils.getInterval("1 min 30000 "));
		assertEquals(300000, TextUtils.getInterval("5 min"));
	}

	@Test
	public void xmlKeepsItsRootAndEscapesPropertyValues() {
		Xml xml = new Xml("vehicle");
		assertEquals("vehicle", xml.getDoc().getDocumentElement().getNodeName());
		xml.addText("${plate}");
		Properties values = new Properties();
		values.setProperty("plate", "A&B <1>");
		assertEquals("A&B <1>", xml.expandProperties(values).getText());
	}

	@Test
	public void clientIdIsCountedInWhatIsRead() throws Exception {
		AsapContext context = new AsapContext().setClientID("uuid-1:12");
		context.setCommand(AsapCommandEnum.ping.getCommand());
		context.addStringParam(AsapParam.ASAP_VER, "1.0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		context.writeToOOS(out);
		assertEquals(out.size(), new AsapContext().readFromOIS(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(out.size(), new AsapResult().readFromOIS(new ByteArrayInputStream(out.toByteArray())));
	}
}
