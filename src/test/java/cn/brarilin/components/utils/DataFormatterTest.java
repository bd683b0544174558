package cn.brarilin.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The preview format templates of the record lists. */
@RunWith(RobolectricTestRunner.class)
public class DataFormatterTest {
    private static String format(String template, Object value) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("title", "Sunny");
        data.put("sep", ": ");
        data.put("value", value);
        DataFormatter formatter = new DataFormatter();
        formatter.setFormat(template);
        return formatter.format(data);
    }

    @Test
    public void keysFiltersAndTheirParameters() throws Exception {
        assertEquals("Sunny: on", format("{title}{sep}{value}", "on"));
        assertEquals("Sunny", format("{title}{unknown}", "on"));
        assertEquals("Sunny: ", format("{title}{sep}{value}", null));
        assertEquals("Yes", format("{value|?|Yes|No}", "TRUE"));
        assertEquals("No", format("{value|?|Yes|No}", "0"));
        assertEquals("12.5 m", format("{value|tofixed|1} m", "12.5"));
        assertEquals("12", format("{ value | TOFIXED }", "12.5"));
    }

    @Test
    public void aNumberFilterLeavesAValueThatIsNoNumberAsItIs() throws Exception {
        assertEquals("Sunny: -, -", format("{title}{sep}{value|dfm}, {value|tofixed|2}", "-"));
    }

    @Test
    public void anUnknownFilterOrABadDigitCountFails() throws Exception {
        for (String template : new String[]{"{value|round}", "{value|tofixed|11}", "{value|tofixed|x}"}) {
            try {
                format(template, "1.5");
                fail(template);
            } catch (Exception expected) {
            }
        }
    }
}
