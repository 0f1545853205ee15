package com.renribex.bobjesb.util;

import com.dc.eai.data.FieldType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout of the bank's in-house 8583-style message ("BJ 8583"): the three header layouts, the
 * 128 body fields (bit i is described by getBodyDesc()[i-1]), the sub-fields of struct body
 * fields, and the EBCDIC zoned-decimal sign ("overpunch") tables.
 * <p>
 * The layout is data: it is read once, on first use, from the class-path resource
 * {@value #RESOURCE} (format described in that file). Loading touches nothing but that resource,
 * so it is safe from static initialisers. The table is checked against what the pack and unpack
 * code needs:
 * <ul>
 * <li>each header's entries but the last lie back to back and add up to 5, 21 or 48 bytes; the
 * last entry is "single", one byte, read again from offset 0;</li>
 * <li>exactly 128 body fields PP001..PP128 in bit order, bit 1 with length 0 and no prefix;</li>
 * <li>types "A"/"P", a CompositeData type on every field, struct fields (flag 1) with sub-fields
 * that have no length prefix and add up to the parent length.</li>
 * </ul>
 * The getters hand out copies of the definitions, because the unpack code writes values into
 * the definition objects it is given. The public static {@link #structMap} is the master table
 * (read-only use); {@link #getStructMap()} returns a copy with the same content.
 */
public class BobjPackageDef {

	/** Class-path resource holding the layout. */
	public static final String RESOURCE = "bobj-8583-def.txt";

	/** Struct body field name -> ArrayList of its sub-field FieldDefs, in order. */
	public static Map structMap;

	private static final BobjPackageDef INSTANCE;

	private final FieldDef[] head5;
	private final FieldDef[] head21;
	private final FieldDef[] head48;
	private final FieldDef[] body;
	private final Map<String, String> num2Neg;
	private final Map<String, String> neg2Num;

	static {
		INSTANCE = new BobjPackageDef();
	}

	private BobjPackageDef() {
		Map<String, List<FieldDef>> sections = load();
		head5 = header(sections, "HEAD5", 5);
		head21 = header(sections, "HEAD21", 21);
		head48 = header(sections, "HEAD48", 48);
		body = body(sections);
		Map<String, ArrayList<FieldDef>> structs = new LinkedHashMap<String, ArrayList<FieldDef>>();
		for (FieldDef f : body) {
			if (f.getStruct() == 1) {
				List<FieldDef> subs = sections.get("STRUCT:" + f.getName());
				if (subs == null || subs.isEmpty()) {
					throw bad("struct field " + f.getName() + " has no STRUCT:" + f.getName() + " lines");
				}
				int sum = 0;
				for (FieldDef s : subs) {
					if (s.getDynLen() != 0 || s.getStruct() != 0) {
						throw bad("sub-field " + s.getName() + " must be plain and without length prefix");
					}
					sum += s.getLength();
				}
				if (sum != f.getLength()) {
					throw bad("sub-fields of " + f.getName() + " add up to " + sum + ", not " + f.getLength());
				}
				structs.put(f.getName(), new ArrayList<FieldDef>(subs));
			}
		}
		structMap = Collections.unmodifiableMap(structs);

		// EBCDIC zoned decimal: a negative number carries its last digit d as the character whose
		// EBCDIC code is 0xD0+d, i.e. '}' for 0 and 'J'..'R' for 1..9 (here in their ASCII form).
		String neg = "}JKLMNOPQR";
		Map<String, String> n2n = new HashMap<String, String>();
		Map<String, String> n2d = new HashMap<String, String>();
		for (int d = 0; d < 10; d++) {
			n2n.put(String.valueOf(d), String.valueOf(neg.charAt(d)));
			n2d.put(String.valueOf(neg.charAt(d)), String.valueOf(d));
		}
		num2Neg = Collections.unmodifiableMap(n2n);
		neg2Num = Collections.unmodifiableMap(n2d);
	}

	public static BobjPackageDef getInstance() {
		return INSTANCE;
	}

	/** Header of a single message (structure type 0): 5 bytes. */
	public FieldDef[] getHEAD5DESC() {
		return copy(head5);
	}

	/** Header of a batch message of type 1 or 4: 21 bytes. */
	public FieldDef[] getHEAD21DESC() {
		return copy(head21);
	}

	/** Header of a batch message of any other type: 48 bytes. */
	public FieldDef[] getHEAD48DESC() {
		return copy(head48);
	}

	/** The 128 body fields; index i-1 describes bitmap bit i. */
	public FieldDef[] getBodyDesc() {
		return copy(body);
	}

	/** Struct field name -> List of sub-field FieldDefs (copies of {@link #structMap}). */
	public Map getStructMap() {
		Map<String, List<FieldDef>> m = new LinkedHashMap<String, List<FieldDef>>();
		for (Object o : structMap.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			ArrayList<FieldDef> subs = new ArrayList<FieldDef>();
			for (Object f : (List) e.getValue()) {
				subs.add(copy((FieldDef) f));
			}
			m.put((String) e.getKey(), subs);
		}
		return m;
	}

	/** Overpunch character -> digit, e.g. "}" -> "0", "J" -> "1". */
	public Map getNeg2NumMap() {
		return neg2Num;
	}

	/** Digit -> overpunch character, e.g. "0" -> "}", "1" -> "J". */
	public Map getNum2NegMap() {
		return num2Neg;
	}

	// ------------------------------------------------------------------ loading

	private static Map<String, List<FieldDef>> load() {
		ClassLoader cl = BobjPackageDef.class.getClassLoader();
		InputStream in = cl == null ? ClassLoader.getSystemResourceAsStream(RESOURCE) : cl.getResourceAsStream(RESOURCE);
		if (in == null) {
			throw bad("resource not found on the class path");
		}
		Map<String, List<FieldDef>> sections = new LinkedHashMap<String, List<FieldDef>>();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] c = line.split("\\s+", 9);
				if (c.length < 8) {
					throw bad("line " + no + ": expected at least 8 columns");
				}
				FieldType cdType = FieldType.getEnum(c[3]);
				if (cdType == null) {
					throw bad("line " + no + ": unknown CompositeData type " + c[3]);
				}
				if (!c[2].equals("A") && !c[2].equals("P")) {
					throw bad("line " + no + ": type must be A or P");
				}
				FieldDef f;
				try {
					f = new FieldDef(c[1], c[2], cdType, Integer.parseInt(c[7]), Integer.parseInt(c[4]),
							Integer.parseInt(c[5]));
					f.setDynLen(Integer.parseInt(c[6]));
				} catch (NumberFormatException e) {
					throw bad("line " + no + ": length, scale, dynlen and struct must be numbers");
				}
				f.setDesc(c.length > 8 ? c[8] : "");
				List<FieldDef> list = sections.get(c[0]);
				if (list == null) {
					list = new ArrayList<FieldDef>();
					sections.put(c[0], list);
				}
				f.setPosition(String.valueOf(list.size() + 1));
				list.add(f);
			}
		} catch (IOException e) {
			throw bad("cannot be read: " + e);
		} finally {
			try {
				if (r != null) {
					r.close();
				} else {
					in.close();
				}
			} catch (IOException e) {
				// nothing left to do
			}
		}
		return sections;
	}

	private static FieldDef[] header(Map<String, List<FieldDef>> sections, String name, int size) {
		List<FieldDef> list = sections.get(name);
		if (list == null || list.size() < 2) {
			throw bad(name + " needs at least two entries");
		}
		FieldDef last = list.get(list.size() - 1);
		if (!"single".equals(last.getName()) || last.getLength() != 1) {
			throw bad(name + " must end with the one-byte entry \"single\"");
		}
		int sum = 0;
		for (int i = 0; i < list.size() - 1; i++) {
			sum += list.get(i).getLength();
		}
		if (sum != size) {
			throw bad(name + " entries add up to " + sum + " bytes, not " + size);
		}
		return list.toArray(new FieldDef[list.size()]);
	}

	private static FieldDef[] body(Map<String, List<FieldDef>> sections) {
		List<FieldDef> list = sections.get("BODY");
		if (list == null || list.size() != 128) {
			throw bad("BODY needs exactly 128 fields");
		}
		for (int i = 0; i < 128; i++) {
			FieldDef f = list.get(i);
			String expected = "PP" + (i < 9 ? "00" : i < 99 ? "0" : "") + (i + 1);
			if (!expected.equals(f.getName())) {
				throw bad("BODY field " + (i + 1) + " must be named " + expected);
			}
			f.setBasebit(i + 1);
		}
		if (list.get(0).getLength() != 0 || list.get(0).getDynLen() != 0) {
			throw bad("PP001 (bitmap extension) must have length 0 and no prefix");
		}
		return list.toArray(new FieldDef[128]);
	}

	private static FieldDef[] copy(FieldDef[] src) {
		FieldDef[] out = new FieldDef[src.length];
		for (int i = 0; i < src.length; i++) {
			out[i] = copy(src[i]);
		}
		return out;
	}

	private static FieldDef copy(FieldDef f) {
		FieldDef c = new FieldDef(f.getName(), f.getType(), f.getCDFieldType(), f.getStruct(), f.getLength(),
				f.getScale());
		c.setDynLen(f.getDynLen());
		c.setPosition(f.getPosition());
		c.setDesc(f.getDesc());
		c.setBasebit(f.getBasebit());
		return c;
	}

	private static IllegalStateException bad(String msg) {
		return new IllegalStateException("8583 layout " + RESOURCE + ": " + msg);
	}
}
