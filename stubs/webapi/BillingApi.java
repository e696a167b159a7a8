// Part of the stand-in for the app's web API server (see WebApiServer): money. Each account starts with the balance
// of the data file; plans (pl.ashx) and DID numbers (did.ashx) from its catalogue are bought from that balance, in-app
// purchases (osand/android.start, android.finalize) add the product's amount to it. Rates come from the data file's
// prefixes (rates.ashx, service.asmx/get_rate_per_countrycode), as do the recharge amounts of the shop's SOAP call and
// the callback numbers; the billing service answers balance and callback requests in its XML.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BillingApi {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private BillingApi() {
    }

    /** balance.ashx: l, p. */
    static void balance(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        expirePlans(st, me);
        JsonObject json = new JsonObject();
        json.addProperty("bt", money(me.balance) + " " + me.currency);
        json.addProperty("bv", round(me.balance));
        json.addProperty("bc", me.currency);
        JsonArray bonuses = new JsonArray();
        for (Store.ActivePlan plan : me.plans.values()) {
            for (Map.Entry<String, Integer> tariff : plan.minutesLeft.entrySet()) {
                JsonObject bonus = new JsonObject();
                bonus.addProperty("btp", tariff.getKey());
                bonus.addProperty("min", tariff.getValue());
                bonuses.add(bonus);
            }
        }
        json.add("bn", bonuses);
        ex.json(json.toString());
    }

    /** rates.ashx: n, the number to call, with l and p. */
    static void checkRate(Store st, Exchange ex) throws IOException {
        if (Auth.fields(st, ex) == null) {
            return;
        }
        JsonObject rate = rateFor(st, RegistrationApi.digits(ex.param("n")).replaceFirst("^00", ""));
        if (rate == null) {
            ex.code(404);
            return;
        }
        JsonObject call = new JsonObject();
        call.addProperty("r", Store.str(rate, "r"));
        call.addProperty("d", Store.str(rate, "d"));
        JsonObject sms = new JsonObject();
        sms.addProperty("r", Store.str(rate, "sms"));
        JsonObject json = new JsonObject();
        json.add("cr", call);
        json.add("sr", sms);
        ex.json(json.toString());
    }

    /** The rate of the longest prefix the number starts with. */
    private static JsonObject rateFor(Store st, String number) {
        JsonObject best = null;
        for (JsonElement element : st.array("rates")) {
            JsonObject rate = element.getAsJsonObject();
            String prefix = Store.str(rate, "prefix");
            if (!number.isEmpty() && number.startsWith(prefix)
                    && (best == null || prefix.length() > Store.str(best, "prefix").length())) {
                best = rate;
            }
        }
        return best;
    }

    /** rates.provider's get_rate_per_countrycode: sip_login, password, country_code (a dialling code, or getList). */
    static void countryRates(Store st, Exchange ex) throws IOException {
        if (st.authenticate(ex.param("sip_login"), ex.param("password")) == null) {
            ex.text(403, "403");
            return;
        }
        String code = RegistrationApi.nonNull(ex.param("country_code"));
        if ("getList".equals(code)) {
            Set<String> countries = new LinkedHashSet<String>();
            for (JsonElement element : st.array("rates")) {
                countries.add(Store.str(element.getAsJsonObject(), "iso"));
            }
            JsonArray array = new JsonArray();
            for (String iso : countries) {
                array.add(iso);
            }
            ex.json(array.toString());
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Result>");
        for (JsonElement element : st.array("rates")) {
            JsonObject rate = element.getAsJsonObject();
            if (!code.isEmpty() && Store.str(rate, "prefix").startsWith(RegistrationApi.digits(code))) {
                xml.append("<rates><description>").append(escape(Store.str(rate, "d"))).append("</description><rate>")
                        .append(escape(Store.str(rate, "r"))).append("</rate></rates>");
            }
        }
        ex.xml(xml.append("</Result>").toString());
    }

    /** pl.ashx: m getPlans, getPlan, buyPlan or cancelPlan, pm {"id":n}. */
    static void plans(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        expirePlans(st, me);
        String method = RegistrationApi.nonNull(ex.param("m"));
        if ("getPlans".equals(method)) {
            JsonArray array = new JsonArray();
            for (JsonElement element : st.array("plans")) {
                JsonObject plan = element.getAsJsonObject();
                Store.ActivePlan active = me.plans.get(plan.get("id").getAsInt());
                JsonObject json = new JsonObject();
                for (String key : new String[]{"n", "ds", "id", "pr", "pn", "pc", "sc"}) {
                    json.add(key, plan.get(key));
                }
                json.addProperty("a", active != null);
                json.addProperty("av", active == null && me.balance >= cost(plan));
                json.addProperty("ex", active != null ? Dates.day(active.expires) : "");
                json.addProperty("dl", active != null ? (int) Math.ceil((active.expires - st.now()) / (double) DAY) : 0);
                array.add(json);
            }
            ex.json(array.toString());
            return;
        }
        JsonObject plan = null;
        int id = -1;
        try {
            id = JsonParser.parseString(RegistrationApi.nonNull(ex.param("pm"))).getAsJsonObject().get("id").getAsInt();
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException | NumberFormatException e) {
            ex.code(400);
            return;
        }
        for (JsonElement element : st.array("plans")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                plan = element.getAsJsonObject();
            }
        }
        if (plan == null) {
            ex.code(404);
            return;
        }
        Store.ActivePlan active = me.plans.get(id);
        if ("getPlan".equals(method)) {
            JsonArray tariffs = new JsonArray();
            for (JsonElement element : plan.getAsJsonArray("tp")) {
                JsonObject tariff = element.getAsJsonObject();
                JsonObject json = new JsonObject();
                json.add("n", tariff.get("n"));
                Integer left = active == null ? null : active.minutesLeft.get(Store.str(tariff, "n"));
                json.addProperty("min", left != null ? left : tariff.get("min").getAsInt());
                tariffs.add(json);
            }
            JsonObject json = new JsonObject();
            json.add("tp", tariffs);
            ex.json(json.toString());
        } else if ("buyPlan".equals(method)) {
            if (active != null) {
                ex.code(409);
                return;
            }
            double cost = cost(plan);
            if (me.balance < cost) {
                ex.code(442);
                return;
            }
            me.balance = round(me.balance - cost);
            active = new Store.ActivePlan();
            active.id = id;
            active.expires = st.now() + plan.get("pn").getAsInt() * DAY;
            for (JsonElement element : plan.getAsJsonArray("tp")) {
                JsonObject tariff = element.getAsJsonObject();
                active.minutesLeft.put(Store.str(tariff, "n"), tariff.get("min").getAsInt());
            }
            me.plans.put(id, active);
            Store.LOG.info(me.login + " bought plan " + id + " for " + money(cost) + ", balance " + money(me.balance));
            ex.json(planState(me, active).toString());
        } else if ("cancelPlan".equals(method)) {
            if (active == null) {
                ex.code(404);
                return;
            }
            me.plans.remove(id);
            Store.LOG.info(me.login + " cancelled plan " + id);
            ex.json(planState(me, null).toString());
        } else {
            ex.code(400);
        }
    }

    private static JsonObject planState(Store.Account me, Store.ActivePlan active) {
        JsonObject json = new JsonObject();
        json.addProperty("a", active != null);
        json.addProperty("ex", active != null ? Dates.day(active.expires) : "");
        json.addProperty("bv", round(me.balance));
        return json;
    }

    private static double cost(JsonObject plan) {
        return plan.get("sc").getAsDouble() + plan.get("pc").getAsDouble();
    }

    /** A plan past its end is renewed from the balance when periodic and affordable, else it ends. */
    private static void expirePlans(Store st, Store.Account me) {
        long now = st.now();
        for (JsonElement element : st.array("plans")) {
            JsonObject plan = element.getAsJsonObject();
            Store.ActivePlan active = me.plans.get(plan.get("id").getAsInt());
            while (active != null && active.expires <= now) {
                double renewal = plan.get("pc").getAsDouble();
                if (plan.get("pr").getAsBoolean() && me.balance >= renewal) {
                    me.balance = round(me.balance - renewal);
                    active.expires += plan.get("pn").getAsInt() * DAY;
                    for (JsonElement tariff : plan.getAsJsonArray("tp")) {
                        active.minutesLeft.put(Store.str(tariff.getAsJsonObject(), "n"),
                                tariff.getAsJsonObject().get("min").getAsInt());
                    }
                } else {
                    me.plans.remove(active.id);
                    active = null;
                }
            }
        }
    }

    /** did.ashx: dm getDids, getCountries, getAreas, buyDid or cancelDid, pm its JSON. */
    static void dids(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String method = RegistrationApi.nonNull(ex.param("dm"));
        JsonObject pm = new JsonObject();
        if (ex.param("pm") != null) {
            try {
                pm = JsonParser.parseString(ex.param("pm")).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                ex.code(400);
                return;
            }
        }
        if ("getDids".equals(method)) {
            JsonArray array = new JsonArray();
            for (Store.Did did : me.dids) {
                array.add(didJson(did));
            }
            ex.json(array.toString());
        } else if ("getCountries".equals(method)) {
            JsonArray array = new JsonArray();
            for (JsonElement element : st.array("didOffers")) {
                JsonObject offer = element.getAsJsonObject();
                JsonObject json = new JsonObject();
                for (String key : new String[]{"id", "cc", "co", "pn", "pc"}) {
                    json.add(key, offer.get(key));
                }
                array.add(json);
            }
            ex.json(array.toString());
        } else if ("getAreas".equals(method)) {
            JsonObject offer = offer(st, pm);
            if (offer == null) {
                ex.code(404);
                return;
            }
            ex.json(offer.getAsJsonArray("areas").toString());
        } else if ("buyDid".equals(method)) {
            JsonObject offer = offer(st, pm);
            JsonObject area = null;
            if (offer != null) {
                for (JsonElement element : offer.getAsJsonArray("areas")) {
                    if (element.getAsJsonObject().get("ac").getAsString().equals(Store.str(pm, "ac"))) {
                        area = element.getAsJsonObject();
                    }
                }
            }
            if (area == null) {
                ex.code(500);
                return;
            }
            double price = offer.get("pc").getAsDouble();
            if (me.balance < price) {
                ex.code(442);
                return;
            }
            String number;
            do {
                number = Store.str(offer, "cc") + Store.str(area, "ac") + st.randomDigits(7);
            } while (didOwner(st, number) != null || st.byNumber(number) != null);
            me.balance = round(me.balance - price);
            Store.Did did = new Store.Did();
            did.countryIso = Store.str(offer, "co");
            did.number = number;
            did.time = Dates.seconds(st.now());
            me.dids.add(did);
            Store.LOG.info(me.login + " bought number +" + number + " for " + money(price) + ", balance " + money(me.balance));
            ex.json(didJson(did).toString());
        } else if ("cancelDid".equals(method)) {
            String number = Store.str(pm, "pn");
            Store.Did did = null;
            for (Store.Did owned : me.dids) {
                if (owned.number.equals(number)) {
                    did = owned;
                }
            }
            if (did == null) {
                ex.code(404);
                return;
            }
            if (pm.has("cn") && pm.get("cn").getAsBoolean()) {
                me.dids.remove(did);
            } else {
                did.status = "c";
            }
            ex.code(200);
        } else {
            ex.code(400);
        }
    }

    private static JsonObject offer(Store st, JsonObject pm) {
        for (JsonElement element : st.array("didOffers")) {
            JsonObject offer = element.getAsJsonObject();
            if (pm.has("id") && offer.get("id").getAsInt() == pm.get("id").getAsInt()) {
                return offer;
            }
        }
        return null;
    }

    private static Store.Account didOwner(Store st, String number) {
        for (Store.Account account : st.accounts.values()) {
            for (Store.Did did : account.dids) {
                if (did.number.equals(number)) {
                    return account;
                }
            }
        }
        return null;
    }

    private static JsonObject didJson(Store.Did did) {
        JsonObject json = new JsonObject();
        json.addProperty("co", did.countryIso);
        json.addProperty("pn", did.number);
        json.addProperty("ts", Dates.iso(did.time));
        json.addProperty("ds", did.status);
        return json;
    }

    /** The billing service: get_balance, CreateCallback and get_callback_number, answered in its XML. */
    static void billingService(Store st, Exchange ex) throws IOException {
        String operation = ex.path.substring(ex.path.lastIndexOf('/') + 1).toLowerCase(Locale.US);
        Store.Account me;
        if (ex.param("username") != null) {
            me = st.authenticate(ex.param("username"), ex.param("password"));
        } else {
            String[] basic = ex.basic();
            me = basic == null ? null : st.authenticate(basic[0], basic[1]);
            if (me != null && ex.param("pin") != null && !ex.param("pin").equals(me.login)) {
                me = null;
            }
        }
        if (me == null) {
            ex.text(403, "403");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        if ("get_balance".equals(operation)) {
            expirePlans(st, me);
            ex.xml(xml + "<string xmlns=\"http://tempuri.org/\">" + money(me.balance) + "</string>");
        } else if ("createcallback".equals(operation)) {
            String source = RegistrationApi.digits(ex.param("Source"));
            String destination = RegistrationApi.digits(ex.param("Destination"));
            if (source.isEmpty() || destination.isEmpty()) {
                ex.xml(xml + "<string xmlns=\"http://tempuri.org/\">ERROR: source and destination needed</string>");
                return;
            }
            String id = st.randomDigits(8);
            st.callbacks.add(id + " " + me.login + " +" + source + " +" + destination);
            Store.LOG.info("callback " + id + " for " + me.login + ": calling +" + source + ", then +" + destination);
            ex.xml(xml + "<string xmlns=\"http://tempuri.org/\">OK " + id + "</string>");
        } else if ("get_callback_number".equals(operation)) {
            StringBuilder numbers = new StringBuilder(xml).append("<ArrayOfString xmlns=\"http://tempuri.org/\">");
            for (JsonElement number : st.array("callbackNumbers")) {
                numbers.append("<string>").append(escape(number.getAsString())).append("</string>");
            }
            ex.xml(numbers.append("</ArrayOfString>").toString());
        } else {
            ex.status(404);
        }
    }

    /** android.start gives a numeric nonce for the purchase; android.finalize credits the product it names. */
    static void payment(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        if (ex.path.toLowerCase(Locale.US).endsWith("android.start")) {
            String nonce = st.randomDigits(12).replaceFirst("^0", "1");
            st.nonces.put(nonce, me.login);
            JsonObject json = new JsonObject();
            json.addProperty("status", "0");
            json.addProperty("message", "");
            json.addProperty("nonce", nonce);
            ex.json(json.toString());
            return;
        }
        JsonObject result = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject purchase = JsonParser.parseString(Store.str(request, "plainData")).getAsJsonObject();
            String orderId = RegistrationApi.nonNull(Store.str(purchase, "orderId"));
            String product = Store.str(purchase, "productId");
            String nonce = Store.str(purchase, "developerPayload");
            JsonObject products = st.data.getAsJsonObject("products");
            result.addProperty("orderId", orderId);
            result.addProperty("notificationId", RegistrationApi.nonNull(Store.str(purchase, "purchaseToken")));
            if (nonce == null || !me.login.equals(st.nonces.get(nonce))) {
                result.addProperty("status", "2");
                result.addProperty("message", "unknown transaction");
            } else if (product == null || !products.has(product)) {
                result.addProperty("status", "3");
                result.addProperty("message", "unknown product");
            } else {
                st.nonces.remove(nonce);
                double amount = products.get(product).getAsDouble();
                me.balance = round(me.balance + amount);
                Store.LOG.info(me.login + " bought " + product + ": +" + money(amount) + ", balance " + money(me.balance));
                result.addProperty("status", "0");
                result.addProperty("message", "");
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            result.addProperty("status", "1");
            result.addProperty("message", "unreadable purchase");
        }
        if (result.has("orderId")) {
            st.orders.put(Store.str(result, "orderId"), Store.str(result, "status"));
        }
        JsonArray array = new JsonArray();
        array.add(result.toString());
        ex.json(array.toString());
    }

    /** The shop's SOAP service: GetAutoChargeAmounts answers the recharge amounts as Amount/Description attributes. */
    static void shop(Store st, Exchange ex) throws IOException {
        String envelope = "http://www.w3.org/2003/05/soap-envelope";
        String body = ex.bodyText();
        if (!body.contains("GetAutoChargeAmounts")) {
            ex.send(500, "application/soap+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"" + envelope + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender"
                    + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">Unknown operation</soap:Text>"
                    + "</soap:Reason></soap:Fault></soap:Body></soap:Envelope>").getBytes("UTF-8"));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(envelope).append("\"><soap:Body><GetAutoChargeAmountsResponse xmlns=\"http://www.jalvatra.com/\">")
                .append("<GetAutoChargeAmountsResult>");
        for (JsonElement element : st.array("rechargeAmounts")) {
            JsonObject amount = element.getAsJsonObject();
            xml.append("<ChargeAmount Amount=\"").append(escape(Store.str(amount, "Amount")))
                    .append("\" Description=\"").append(escape(Store.str(amount, "Description"))).append("\" />");
        }
        xml.append("</GetAutoChargeAmountsResult></GetAutoChargeAmountsResponse></soap:Body></soap:Envelope>");
        ex.send(200, "application/soap+xml; charset=utf-8", xml.toString().getBytes("UTF-8"));
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
