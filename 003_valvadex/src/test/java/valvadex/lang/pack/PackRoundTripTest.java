package valvadex.lang.pack;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.DecimalValue;
import valvadex.util.LinkedMap;

class PackRoundTripTest {

	@Test
	void packsRebuiltFromTypeCode() {
		CounterPack1 c = new CounterPack1();
		c.time = 5000;
		c.tps = 1.5f;
		c.active_stat = new short[] { 1, -2 };
		c.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
		CounterPack1.TxMeter m = new CounterPack1.TxMeter();
		m.count = 3;
		c.txcaller_group_meter.put(new PKIND(7, 8), m);

		ProfilePack pp = new ProfilePack();
		pp.transaction = new TxRecord();
		pp.transaction.txName = "t";
		SqlStepX sql = new SqlStepX();
		sql.p1 = new byte[] { 1 };
		MessageStepX msg = new MessageStepX();
		msg.setAttr("k", new DecimalValue(2));
		pp.setProfile(new Step[] { sql, msg });

		TextPack tp = new TextPack();
		tp.records.add(new TextPack.TextRec((byte) 2, 11, "select 1"));
		tp.records.add(new TextPack.TextRec((byte) 19, 12, new TextPack.SqlParam(3, new byte[] { 4 }, null)));

		ParamPack pa = new ParamPack();
		pa.map.put("CLOUD_PLATFORM", "aws");

		DataOutputX o = new DataOutputX();
		for (AbstractPack p : new AbstractPack[] { c, pp, tp, pa, new StatGeneralPack((short) 2321) }) {
			PackEnum.write(o, p);
		}
		DataInputX in = new DataInputX(o.toByteArray());

		CounterPack1 c2 = (CounterPack1) PackEnum.read(in);
		assertEquals(5000, c2.time);
		assertEquals(1.5f, c2.tps);
		assertArrayEquals(new short[] { 1, -2 }, c2.active_stat);
		assertNull(c2.active_tx_slice);
		assertEquals(3, c2.txcaller_group_meter.get(new PKIND(7, 8)).count);

		ProfilePack pp2 = (ProfilePack) PackEnum.read(in);
		assertEquals("t", pp2.transaction.txName);
		Step[] s = Step.toSteps(pp2.steps);
		assertArrayEquals(new byte[] { 1 }, ((SqlStepX) s[0]).p1);
		assertEquals("{k=2}", ((MessageStepX) s[1]).attr.toString());

		TextPack tp2 = (TextPack) PackEnum.read(in);
		assertEquals("select 1", tp2.records.get(0).text);
		assertArrayEquals(new byte[] { 4 }, tp2.records.get(1).param.param1);
		assertNull(tp2.records.get(1).param.param2);

		assertEquals("aws", ((ParamPack) PackEnum.read(in)).getText("CLOUD_PLATFORM"));
		assertEquals(2321, PackEnum.read(in).getPackType());
	}
}
