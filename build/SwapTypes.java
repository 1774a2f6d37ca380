/*
 * Copies a resources zip entry by entry into a sibling .tmp file. On the way it patches resource
 * ids in place in the little-endian resource table and in binary XML, then moves the copy over the
 * original. Last, it rewrites matching hex literals in each file under the second directory whose
 * path ends in R.java. Table, XML and R classes all go through map or the same 1/4 swap, so they
 * agree. Every write overwrites bytes of equal width, so chunk sizes and offsets stay valid.
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Swaps the resource type ids 0x01 and 0x04 of package 0x7f in an aapt 1 resources apk and in the
 * generated R classes. aapt 1 insists that type 0x01 is attr, while the committed R classes keep
 * anim at 0x7f01 and attr at 0x7f04: public.xml pins them the other way round and this turns them.
 * Usage: java build/SwapTypes.java resources.ap_ generated-r-dir
 */
public class SwapTypes {
	/**
	 * Replaces only the type byte of package 0x7f ids and keeps the package and entry bits, so
	 * 0x7f010005 becomes 0x7f040005 and back again. Ids of other packages or types, 0 included,
	 * come back unchanged.
	 */
	static int map(int id) {
		if ((id >>> 24) != 0x7f) return id;
		int t = (id >>> 16) & 0xff;
		if (t == 1) return (id & 0xff00ffff) | 0x040000;
		if (t == 4) return (id & 0xff00ffff) | 0x010000;
		return id;
	}

	static void value(ByteBuffer b, int at) { // Res_value at 'at': size(2) res0(1) dataType(1) data(4)
		int type = b.get(at + 3) & 0xff;
		// Only the reference and attribute data types get their data word remapped, so a plain
		// integer that happens to look like 0x7f01xxxx keeps its bits.
		if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, map(b.getInt(at + 4)));
	}

	static void arsc(ByteBuffer b) {
		int pos = b.getShort(2) & 0xffff;
		while (pos < b.limit()) {
			int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
			if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) pkg(b, pos, size);
			pos += size;
		}
	}

	static void pkg(ByteBuffer b, int start, int size) {
		// Offset 268 lies past the 8-byte chunk header, the 4-byte id and the 256-byte name, where
		// the type string pool offset is stored.
		int pool = start + b.getInt(start + 268);
		int offsets = pool + (b.getShort(pool + 2) & 0xffff);
		// Type id n is named by type string n-1, so swapping offset slots 0 and 3 renames types 1
		// and 4 without moving any string bytes.
		int s0 = b.getInt(offsets), s3 = b.getInt(offsets + 12);
		b.putInt(offsets, s3);
		b.putInt(offsets + 12, s0);
		int pos = start + (b.getShort(start + 2) & 0xffff);
		while (pos < start + size) {
			int type = b.getShort(pos) & 0xffff, csize = b.getInt(pos + 4);
			// Type spec and type chunks both keep their type id in the byte at offset 8.
			if (type == 0x0202 || type == 0x0201) {
				int id = b.get(pos + 8) & 0xff;
				b.put(pos + 8, (byte) (id == 1 ? 4 : id == 4 ? 1 : id));
			}
			if (type == 0x0201) entries(b, pos);
			pos += csize;
		}
	}

	static void entries(ByteBuffer b, int chunk) {
		// Entry count is at offset 12 and the start of the entry data at 16; the offset array
		// follows the chunk header.
		int header = b.getShort(chunk + 2) & 0xffff, count = b.getInt(chunk + 12), start = b.getInt(chunk + 16);
		for (int i = 0; i < count; i++) {
			int off = b.getInt(chunk + header + 4 * i);
			// -1 marks a configuration that lacks this entry.
			if (off == -1) continue;
			int e = chunk + start + off, esize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
			// Flag bit 1 marks a map entry; a simple entry has one value right after its
			// esize-byte header.
			if ((flags & 1) == 0) {
				value(b, e + esize);
				continue;
			}
			// Remaps the map's parent id, then each item: a 4-byte name id followed by an 8-byte
			// value, hence the 12-byte stride.
			b.putInt(e + 8, map(b.getInt(e + 8)));
			int n = b.getInt(e + 12);
			for (int m = 0, p = e + esize; m < n; m++, p += 12) {
				b.putInt(p, map(b.getInt(p)));
				value(b, p + 4);
			}
		}
	}

	static void xml(ByteBuffer b) {
		int pos = b.getShort(2) & 0xffff;
		while (pos < b.limit()) {
			int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
			if (type == 0x0180) {
				// A resource map is a bare array of 4-byte attribute ids after its header.
				for (int p = pos + header; p < pos + size; p += 4) b.putInt(p, map(b.getInt(p)));
			} else if (type == 0x0102) {
				int ext = pos + header;
				int aStart = b.getShort(ext + 8) & 0xffff, aSize = b.getShort(ext + 10) & 0xffff, aCount = b.getShort(ext + 12) & 0xffff;
				// Each attribute's typed value sits 12 bytes in, after its namespace, name and
				// raw-value string refs.
				for (int i = 0; i < aCount; i++) value(b, ext + aStart + i * aSize + 12);
			} else if (type == 0x0104) {
				value(b, pos + header + 4);
			}
			pos += size;
		}
	}

	public static void main(String[] args) throws IOException {
		Path apk = Paths.get(args[0]), tmp = Paths.get(args[0] + ".tmp");
		try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
			for (ZipEntry e : Collections.list(in.entries())) {
				byte[] data;
				try (InputStream is = in.getInputStream(e)) {
					data = is.readAllBytes();
				}
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (e.getName().equals("resources.arsc")) arsc(b);
				else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) xml(b);
				ZipEntry o = new ZipEntry(e.getName());
				// ZipOutputStream needs size and CRC up front for stored entries; other entries
				// are written with its default method.
				if (e.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					o.setMethod(ZipEntry.STORED);
					o.setSize(data.length);
					o.setCompressedSize(data.length);
					o.setCrc(crc.getValue());
				}
				out.putNextEntry(o);
				out.write(data);
				out.closeEntry();
			}
		}
		// Runs only after the try block has closed both zips, so the original is replaced only by
		// a complete copy.
		Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
		// Matches lowercase hex only.
		Pattern id = Pattern.compile("0x7f0([14])([0-9a-f]{4})");
		List<Path> rs;
		try (Stream<Path> s = Files.walk(Paths.get(args[1]))) {
			rs = s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList());
		}
		for (Path r : rs) {
			// The replacement is built from hex digits alone, so appendReplacement takes it
			// literally.
			Matcher m = id.matcher(new String(Files.readAllBytes(r), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
			m.appendTail(sb);
			Files.write(r, sb.toString().getBytes("UTF-8"));
		}
	}
}
