package com.ixlaren.drop.capture.nsfw.accel;

import kotlin.Pair;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Accelerator asset files, each with its SHA-256 digest (hex) and size in bytes.
 */
public abstract class AccelFiles {

    /** QNN bundle version key -> {@link AccelFile}. */
    public static final Map<String, AccelFile> qnn = MapsKt.mapOf(
            new Pair("68", new AccelFile("qnn-2.7.0-2.51.0/qnn-v68.zip",
                    "2b1f2bbb802a54ef77b2a1a88b3c90da6a0c8db8adf90937c60921446c397908",
                    45802921L)),
            new Pair("69", new AccelFile("qnn-2.7.0-2.51.0/qnn-v69.zip",
                    "021e867567a243689fba7f720493ad9abfa20d7be1584b039f6e652911d52d65",
                    45816933L)),
            new Pair("73", new AccelFile("qnn-2.7.0-2.51.0/qnn-v73.zip",
                    "256eae70d4659c723ad5fb7ee9c257ccc18c56b125acaa3f2efe488d34dbe2f6",
                    46079546L)),
            new Pair("75", new AccelFile("qnn-2.7.0-2.51.0/qnn-v75.zip",
                    "903ac906b06a67bf12cf76ad8d66957d0b313714cdcb108553a94bf8ebb88bd6",
                    46095138L)),
            new Pair("79", new AccelFile("qnn-2.7.0-2.51.0/qnn-v79.zip",
                    "272a83a4574003dcf2182c697a39cdfeebb64f3c61a4607d5e6619cb67e7d1d7",
                    46129596L)),
            new Pair("81", new AccelFile("qnn-2.7.0-2.51.0/qnn-v81.zip",
                    "3f108bd3b3bd17d2f04f7912513eb09e9c9c2a53d9c83682298ee8adc7efab46",
                    46522859L))
    );

    /** LiteRT fp16 320n model input shape -> {@link AccelFile}. */
    public static final Map<Pair<Integer, Integer>, AccelFile> litert = MapsKt.mapOf(
            new Pair(new Pair(320, 192), new AccelFile("nudenet-320n/320n-320x192-fp16.tflite",
                    "fd72636bbc02c7d0151fa7eb8037064b419c24a4682e95d5677863fb5c9256a6",
                    6109128L)),
            new Pair(new Pair(192, 320), new AccelFile("nudenet-320n/320n-192x320-fp16.tflite",
                    "d01d58482a48611bd146c2522015a37491581d5142d3c0a4a64f3986e57cb2e9",
                    6109128L)),
            new Pair(new Pair(448, 256), new AccelFile("nudenet-320n/320n-448x256-fp16.tflite",
                    "0942fc9c42c36307f8607f132710dfde0fedc1b0febb93a3d02ba3e7c12b4850",
                    6115704L)),
            new Pair(new Pair(256, 448), new AccelFile("nudenet-320n/320n-256x448-fp16.tflite",
                    "5583f9c9479391774425497bb7f06e68d4350c863cf9443de57cfb9ac0567b09",
                    6115704L))
    );
}
