/*
 * Stores hashed host rules in four optional int arrays (exact and wildcard includes and excludes)
 * and matches candidate hashes against them. parse hashes host strings through
 * DownloadUtils.hashString, sorts each category ascending and leaves empty categories null. write
 * and read carry the arrays through a CodedStream behind one flag byte, so null arrays cost
 * nothing, and computeSize counts that byte plus each present array. allows checks exclusions
 * before inclusions, and computeHash folds every stored hash into one int.
 */
package app.download;

import java.util.ArrayList;
import java.util.Collections;

public class DomainList {

    public int[] wildcardIncludes, includes, excludes, wildcardExcludes;

    public DomainList(int[] wildcardIncludes, int[] includes, int[] wildcardExcludes, int[] excludes) {
        this.wildcardIncludes = wildcardIncludes;
        this.includes = includes;
        this.wildcardExcludes = wildcardExcludes;
        this.excludes = excludes;
    }

    public int[] getExcludes() {
        return this.excludes;
    }

    public int[] getWildcardExcludes() {
        return this.wildcardExcludes;
    }

    public int[] getWildcardIncludes() {
        return this.wildcardIncludes;
    }

    public int[] getIncludes() {
        return this.includes;
    }

    /**
     * Starts at 1 for the flag byte that write always emits, then adds BitUtil.sizeOf for each
     * non-null array; with only includes present the result is 1 + sizeOf(includes).
     */
    public int computeSize() {
        int size = 1;
        if (this.wildcardIncludes != null) {
            size = 1 + BitUtil.sizeOf(this.wildcardIncludes);
        }
        if (this.includes != null) {
            size += BitUtil.sizeOf(this.includes);
        }
        if (this.excludes != null) {
            size += BitUtil.sizeOf(this.excludes);
        }
        return this.wildcardExcludes != null ? BitUtil.sizeOf(this.wildcardExcludes) + size : size;
    }

    /**
     * Whatever the parameter names say, the first argument is matched against the exact lists and
     * the second against the wildcard lists; each must be non-null whenever the list it is matched
     * against exists.
     */
    public boolean allows(int[] includes, int[] excludes) {
        if (this.excludes != null) {
            for (int id : includes) {
                if (BitUtil.contains(this.excludes, id)) {
                    return false;
                }
            }
        }
        if (this.wildcardExcludes != null) {
            for (int id : excludes) {
                if (BitUtil.contains(this.wildcardExcludes, id)) {
                    return false;
                }
            }
        }
        // With no include rules, anything that passed both exclusion checks is allowed; a list
        // holding only excludes {h1} accepts includes {h2}.
        if (this.includes == null && this.wildcardIncludes == null) {
            return true;
        }
        if (this.includes != null) {
            for (int id : includes) {
                if (BitUtil.contains(this.includes, id)) {
                    return true;
                }
            }
        }
        if (this.wildcardIncludes != null) {
            for (int id : excludes) {
                if (BitUtil.contains(this.wildcardIncludes, id)) {
                    return true;
                }
            }
        }
        // Include rules exist but no candidate hash matched them, so the candidate is refused.
        return false;
    }


    /**
     * Returns null, not an empty list, for a null or empty array; each host must be non-empty,
     * since charAt(0) throws on an empty string.
     */
    public static DomainList parse(String[] hosts) {
        if (hosts == null || hosts.length == 0) {
            return null;
        }
        ArrayList<Integer> wildcardIncludes = new ArrayList();
        ArrayList<Integer> wildcardExcludes = new ArrayList();
        ArrayList<Integer> includes = new ArrayList();
        ArrayList<Integer> excludes = new ArrayList();
        for (String host : hosts) {
            // a leading '~' marks an exclusion, a trailing ".*" a wildcard
            boolean exclude = host.charAt(0) == '~';
            boolean wildcard = host.charAt(host.length() - 1) == '*' && host.charAt(host.length() - 2) == '.';
            int length = host.length();
            // For "~example.*" both flags are set, length drops by 2 and substring(1, length)
            // keeps "example", whose hash goes to wildcardExcludes.
            if (wildcard) {
                length -= 2;
            }
            if (exclude || wildcard) {
                host = host.substring(exclude ? 1 : 0, length);
            }
            int hostHash = DownloadUtils.hashString(host);
            if (exclude) {
                if (wildcard) {
                    wildcardExcludes.add(Integer.valueOf(hostHash));
                } else {
                    excludes.add(Integer.valueOf(hostHash));
                }
            } else if (wildcard) {
                wildcardIncludes.add(Integer.valueOf(hostHash));
            } else {
                includes.add(Integer.valueOf(hostHash));
            }
        }
        if (wildcardIncludes.size() > 1) {
            Collections.sort(wildcardIncludes);
        }
        if (wildcardExcludes.size() > 1) {
            Collections.sort(wildcardExcludes);
        }
        if (includes.size() > 1) {
            Collections.sort(includes);
        }
        if (excludes.size() > 1) {
            Collections.sort(excludes);
        }
        // Empty categories become null so that allows skips them and write leaves their flag bit
        // clear.
        return new DomainList(wildcardIncludes.size() > 0 ? wildcardIncludes.stream().mapToInt(Integer::intValue).toArray() : null, includes.size() > 0 ? includes.stream().mapToInt(Integer::intValue).toArray() : null, wildcardExcludes.size() > 0 ? wildcardExcludes.stream().mapToInt(Integer::intValue).toArray() : null, excludes.size() > 0 ? excludes.stream().mapToInt(Integer::intValue).toArray() : null);
    }

    /**
     * Bits 1, 2, 4 and 8 of the first byte mark wildcardIncludes, includes, wildcardExcludes and
     * excludes, read in that order, which must match the order write uses; a flag byte of 6 reads
     * only includes and wildcardExcludes.
     */
    public static DomainList read(CodedStream stream) {
        int has = stream.readByte();
        int[] wildcardIncludes = (has & 1) == 1 ? stream.readIntArray() : null;
        int[] includes = (has & 2) == 2 ? stream.readIntArray() : null;
        int[] wildcardExcludes = (has & 4) == 4 ? stream.readIntArray() : null;
        int[] excludes = (has & 8) == 8 ? stream.readIntArray() : null;
        return new DomainList(wildcardIncludes, includes, wildcardExcludes, excludes);
    }

    public void write(CodedStream os) {
        // reserve the flag byte and fill it in once the present arrays are known
        int byteAt = os.getPosition();
        os.writeByteValue(0);
        byte has = 0;
        if (this.wildcardIncludes != null) {
            has = (byte) (0 | 1);
            os.writeIntArray(this.wildcardIncludes);
        }
        if (this.includes != null) {
            has = (byte) (has | 2);
            os.writeIntArray(this.includes);
        }
        if (this.wildcardExcludes != null) {
            has = (byte) (has | 4);
            os.writeIntArray(this.wildcardExcludes);
        }
        if (this.excludes != null) {
            has = (byte) (has | 8);
            os.writeIntArray(this.excludes);
        }
        // Overwrites the placeholder with the final mask; with only includes and excludes present
        // it holds 2 | 8 = 10.
        os.putByteAt(byteAt, has);
    }

    /**
     * Folds hashes as h * 31 ^ x in the order includes, wildcardIncludes, excludes,
     * wildcardExcludes, so moving a hash to another category changes the result; from h = 0,
     * includes {5} then wildcardIncludes {2} give 5 and then 155 ^ 2 = 153.
     */
    public int computeHash(int h) {
        if (this.includes != null) {
            for (int x : this.includes) {
                h = (h * 31) ^ x;
            }
        }
        if (this.wildcardIncludes != null) {
            for (int x2 : this.wildcardIncludes) {
                h = (h * 31) ^ x2;
            }
        }
        if (this.excludes != null) {
            for (int x3 : this.excludes) {
                h = (h * 31) ^ x3;
            }
        }
        if (this.wildcardExcludes != null) {
            for (int x4 : this.wildcardExcludes) {
                h = (h * 31) ^ x4;
            }
        }
        return h;
    }
}
