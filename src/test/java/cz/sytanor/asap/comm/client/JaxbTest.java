/*
 * Marshalls an annotated object with the Jaxb helper, checks that the text holds an element with a
 * field's value, and unmarshalls it back to equal values.
 */
package cz.sytanor.asap.comm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

/** The comm library's JAXB helper, with the JAXB implementation at run time. */
public class JaxbTest {

	/**
	 * JAXB cannot create a non-static inner class, so Vehicle is static; its public fields are
	 * bound without further annotations.
	 */
	@XmlRootElement
	public static class Vehicle {
		public String plate;
		public int load;
	}

	@Test
	public void marshalledObjectComesBackFromItsText() throws Exception {
		Vehicle vehicle = new Vehicle();
		vehicle.plate = "1B2 3456";
		vehicle.load = 12;
		Jaxb<Object> jaxb = new Jaxb<Object>(Vehicle.class);
		String xml = jaxb.marshall(vehicle);
		assertTrue(xml.contains("<plate>1B2 3456</plate>"));
		Vehicle back = jaxb.unmarshall(xml);
		assertEquals("1B2 3456", back.plate);
		assertEquals(12, back.load);
	}
}
