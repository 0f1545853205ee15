/*
 * Stand-in for the bank's new-8583 field table. The bank's real table is not in this repository;
 * this stand-in defines its own, keeping what the callers rely on (128 entries, names "PP" +
 * 3 digits for bit numbers, struct fields listed in the struct map as ArrayLists):
 *   bit 1    PP001    bitmap extension, no data (length 0)
 *   bit 4    PP004    "P" amount, 16 digits, 2 decimals, fixed           -> double
 *   bit 48   PP048    struct of 40 bytes: TELLER_NO A10, AUTH_TELLER_NO A10, TERMINAL_NO A12,
 *                     FEE_AMT P8 (2 decimals, double)
 *   bit 128  details  "B" bulk detail data, up to 99999999 bytes, 8-digit length prefix
 *   others   PPnnn    "A" text, variable, up to 999 bytes, 3-digit length prefix -> string
 */
package com.bob.front.new8583.msg;

import com.bob.front.new8583.msg.field.New8583Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class New8583Define {

    private static final New8583Field[] BODY = new New8583Field[128];
    private static final Map<String, List<New8583Field>> STRUCTS;

    static {
        for (int bit = 1; bit <= 128; bit++) {
            BODY[bit - 1] = new New8583Field(ppName(bit), "A", 999, 0, 3, 0, "string");
        }
        BODY[0] = new New8583Field("PP001", "A", 0, 0, 0, 0, "string");
        BODY[3] = new New8583Field("PP004", "P", 16, 2, 0, 0, "double");
        BODY[47] = new New8583Field("PP048", "A", 40, 0, 0, 1, "string");
        BODY[127] = new New8583Field("details", "B", 99999999, 0, 8, 0, "string");

        Map<String, List<New8583Field>> structs = new HashMap<String, List<New8583Field>>();
        ArrayList<New8583Field> pp048 = new ArrayList<New8583Field>();
        pp048.add(new New8583Field("TELLER_NO", "A", 10, 0, 0, 0, "string"));
        pp048.add(new New8583Field("AUTH_TELLER_NO", "A", 10, 0, 0, 0, "string"));
        pp048.add(new New8583Field("TERMINAL_NO", "A", 12, 0, 0, 0, "string"));
        pp048.add(new New8583Field("FEE_AMT", "P", 8, 2, 0, 0, "double"));
        structs.put("PP048", pp048);
        STRUCTS = Collections.unmodifiableMap(structs);
    }

    private static String ppName(int bit) {
        String n = String.valueOf(bit);
        while (n.length() < 3) {
            n = "0" + n;
        }
        return "PP" + n;
    }

    /** Entry i describes bitmap bit i + 1 (a copy of the table; the entries are immutable). */
    public static New8583Field[] getBodyDesc() {
        return BODY.clone();
    }

    /** Struct field name -> its sub-fields (ArrayList), in wire order. */
    public static Map<String, List<New8583Field>> getStructMap() {
        return STRUCTS;
    }
}
