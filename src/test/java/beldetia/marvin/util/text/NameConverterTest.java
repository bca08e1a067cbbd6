package beldetia.marvin.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** NameConverter drops the inline formatting tags and keeps their text and the other markup. */
class NameConverterTest {

    @Test
    void dropsInlineTagsOnly() {
        // sub, sup, i, b, u, font and span are dropped in any letter case and with attributes,
        // keeping their text. p, br, big and img stay.
        assertEquals("<html><p>C2H6 xyz fs<br><big>q</big><img src=a.png></p></html>",
                NameConverter.convertToSimpleText("<html><p>C<sub>2</sub>H<SUP>6</SUP> <I>x</I>"
                        + "<b class=\"k\">y</B><u>z</u> <font color=red>f</font><Span style='a'>s</span>"
                        + "<br><big>q</big><img src=a.png></p></html>"));
    }
}
