/*
 * Enters the bus as an incoming message would. send wraps a CompositeData in a NormalizedMessage
 * whose to and initial-to ids are the service code, then passes it to DataInAdapterImpl.execute
 * and returns the resulting message. seqNo reads ORGAN_SEQ_NO from a reply body; the value is
 * 20260001 when the request went through to the back end.
 */
package com.renribex.bobjesb.business.service.impl;

import static com.renribex.bobjesb.EsbTestServer.request;
import static org.junit.Assert.assertEquals;

import com.dc.eai.data.CompositeData;
import com.dc.esb.adapter.data.DataInAdapterImpl;
import com.dc.esb.nm.NormalizedMessage;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.util.DataTools;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The business services of the sample configuration, each reached by a bus message for its
 * service code, down through its dispatcher to the bus mock back-end.
 */
public class BusinessServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	private static NormalizedMessage send(String code, CompositeData data) {
		NormalizedMessage nm = new NormalizedMessage();
		nm.getHeader().setToID(code);
		nm.getHeader().setInitToID(code);
		// The branch test reads SOURCE_BRANCH_NO back from these header parameters, so they start
		// as an empty Properties.
		nm.getHeader().setParameters(new Properties());
		nm.getBody().setContent(0, data);
		return DataInAdapterImpl.getInstance().execute(nm);
	}

	private static String seqNo(Object data) {
		return ((CompositeData) data).getField("ORGAN_SEQ_NO").strValue();
	}

	@Test
	public void branchServiceGoesThroughBranchDispatchAndTheBusClient() {
		CompositeData req = request("BUSR0001");
		req.addField("TARGET_SERVICE", DataTools.getStringField("BUSA0001"));
		NormalizedMessage res = send("BUSR0001", req);
		assertEquals("20260001", seqNo(res.getBody().getContent(0)));
		assertEquals("0101", res.getHeader().getParameters().getProperty("SOURCE_BRANCH_NO"));
	}

	@Test
	public void combinedServicesRunTheirSubServices() {
		CompositeData merged = (CompositeData) send("BUSM0001", request("X")).getBody().getContent(0);
		assertEquals("20260001", seqNo(merged));
		// The combined reply holds the second sub-service's reply as struct DATA_2, and each
		// carries its own sequence number.
		assertEquals("20260001", seqNo(merged.getStruct("DATA_2")));
		assertEquals("20260001", seqNo(send("BUSP0001", request("X")).getBody().getContent(0)));
		assertEquals("20260001", seqNo(send("BUSQ0001", request("X")).getBody().getContent(0)));
	}

	@Test
	public void standardServiceAnswersAnErrorReplyForARequestWithoutHead() {
		CompositeData res = (CompositeData) send("BUSB0001", new CompositeData()).getBody().getContent(0);
		// A request with no SYS_HEAD gets E621 as RET_CODE in the first RET entry of the reply,
		// not an exception.
		assertEquals("E621", res.getStruct("SYS_HEAD").getArray("RET").getStruct(0).getField("RET_CODE").strValue());
	}
}
