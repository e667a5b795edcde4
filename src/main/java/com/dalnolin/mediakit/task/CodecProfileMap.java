package com.dalnolin.mediakit.task;

import android.net.Uri;

import com.dalnolin.mediakit.encoder.BaseTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Filled once when the class loads. The constructor ignores both arguments.
 */
public class CodecProfileMap extends BaseTask {

    /**
     * Public and mutable. Several keys share a value: 21 and 13 are each used twice.
     */
    public static Map<String, Integer> profiles = new HashMap<>();

    // XOR-encoded string constants
    private static short [] encodedChars = {5831,5830,5844,5770,1410,1411,1425,1478,1473,1094,1100,1103,1089,1108,4822,4817,4811,5711,5704,5714,5699,5697,5699,5716,1337,1315,1334,1332,32,58,45,6539,6549,6556,7330,7341,7344};private static String decodeString(int start, int end, int key) { char[] chars = new char[end-start];for (int i=0; i<end-start; i++) chars[i] = (char)(encodedChars[start+i] ^ key); return new String(chars);}
    
    static {
        
        profiles.put(decodeString(0, 4, 0x16b2), 1);
        profiles.put(decodeString(4, 9, 0x5f7), 2);
        profiles.put(decodeString(9, 14, 0x420), 23);
        profiles.put(decodeString(14, 17, 0x12bf), 21);
        profiles.put(decodeString(17, 24, 0x1626), 21);
        profiles.put(decodeString(24, 28, 0x553), 13);
        profiles.put(decodeString(28, 31, 0x4a), 13);
        profiles.put(decodeString(31, 34, 0x19fb), 14);
        profiles.put(decodeString(34, 37, 0x1cc0), 27);
    }

    public CodecProfileMap(Uri inputFile, Uri outputFile) {
    }
}
