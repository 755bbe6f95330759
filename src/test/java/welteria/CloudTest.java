package welteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welteria.data.EnvironmentStatus;

@ExtendWith(StandIn.class)
class CloudTest {
	@Test
	void signsInOnlyWithTheRightPassword() {
		StandIn.account("dev@example.com", "wrong");
		assertNull(JelasticSession.getInstance().getSession());
		StandIn.account("dev@example.com", "secret");
		assertNotNull(JelasticSession.getInstance().getSession());
	}

	@Test
	void readsTheAccountsEnvironments() throws Exception {
		StandIn.account("dev@example.com", "secret");
		List<String> domains = new ArrayList<String>();
		for (Environment environment : StandIn.reload())
			domains.add(environment.getString("domain"));
		assertEquals(List.of("shop", "blog"), domains);

		Environment shop = JelasticSession.getInstance().getEnvironmentList().getEnvironmentByDomain("shop");
		List<String> contexts = new ArrayList<String>();
		for (Context context : shop)
			contexts.add(context.getString("context") + " " + context.getParent().getString("domain"));
		assertEquals(List.of("ROOT shop"), contexts);
		assertEquals("a1f3", shop.getString("appid"));
		assertNull(JelasticSession.getInstance().getEnvironmentList().getEnvironmentByDomain("nowhere"));
	}

	@Test
	void statusOfACode() {
		assertEquals(EnvironmentStatus.ENV_STATUS_TYPE_RUNNING, EnvironmentStatus.forValue(1));
		assertEquals(EnvironmentStatus.ENV_STATUS_TYPE_GOING_TO_SLEEP, EnvironmentStatus.forValue(14));
		assertEquals(EnvironmentStatus.ENV_STATUS_TYPE_UNKNOWN, EnvironmentStatus.forValue(99));
	}

	@Test
	void environmentsAreEqualByDomainAndContextsByName() throws JSONException {
		Environment shop = new Environment("{\"domain\":\"shop\",\"status\":1}", null);
		Environment blog = new Environment("{\"domain\":\"blog\"}", null);
		assertEquals(shop, new Environment("{\"domain\":\"shop\",\"status\":2}", null));
		assertEquals(shop.hashCode(), new Environment("{\"domain\":\"shop\"}", null).hashCode());
		assertNotEquals(shop, blog);
		assertEquals(new Context(shop, "{\"context\":\"ROOT\"}"), new Context(blog, "{\"context\":\"ROOT\"}"));
		assertNotEquals(new Context(shop, "{\"context\":\"ROOT\"}"), new Context(shop, "{\"context\":\"app\"}"));
		assertNotEquals(new Context(shop, "{}"), new Context(shop, "{}"));
	}
}
