/*
 * Every SDK singleton is started once, then each image named on the command line goes through
 * ImageIO, is redrawn into packed BGR bytes and passed to the landmark detector, and its faces are
 * printed. The BGR bytes are kept, so later steps reuse them rather than converting again. With
 * two readable images or more, the first image's feature is scored against each later image's
 * feature. The later features then become an in-memory gallery that the first image is searched
 * in. Last, the first two images are scored for liveness as one colour and IR pair.
 */
package com.rennorio.THFace.example;

import com.rennorio.THFace.THFI_FacePos;
import com.rennorio.THFace.common.THFaceDetectSDK;
import com.rennorio.THFace.common.THFaceFeatureSDK;
import com.rennorio.THFace.common.THFaceLandMarkDetectSDK;
import com.rennorio.THFace.common.THFaceLiveSDK;
import com.rennorio.THFace.common.THFaceSDKImageFormat;
import com.rennorio.THFace.common.compare.Feature;
import com.rennorio.THFace.common.compare.FeatureComparator;
import com.rennorio.THFace.common.compare.MemCachedFeatureDataProvider;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the library on the image files named: faces and landmarks in each, the first image's face
 * compared with and searched among the others', and the liveness of the first as colour frame
 * with the second as IR frame.
 */
public class THFaceExample {

    public static void main(String[] args) throws Exception {
        // Each SDK is initialised before its first call; the tests show that a call after release
        // throws THFaceSDKException.
        THFaceDetectSDK.getInstance().init((short) 1);
        THFaceLandMarkDetectSDK.getInstance().init((short) 1);
        THFaceFeatureSDK.getInstance().init((short) 1);
        THFaceLiveSDK.getInstance().init((short) 1, "", "");

        List<String> names = new ArrayList<>();
        List<BufferedImage> images = new ArrayList<>();
        List<byte[]> bgrs = new ArrayList<>();
        // Unreadable files are reported and skipped, so names, images and bgrs only ever grow
        // together, and index i means the same file in all three.
        for (String name : args) {
            BufferedImage image = read(name);
            if (image == null) {
                System.out.println(name + ": can't be read");
                continue;
            }
            names.add(name);
            images.add(image);
            byte[] pixels = bgr(image);
            bgrs.add(pixels);
            // The landmark detector is used because it fills landmarks; the plain detector leaves
            // them null, and the print below reads landmarks.count.
            THFI_FacePos[] faces = THFaceLandMarkDetectSDK.getInstance().detect(pixels, image.getWidth(), image.getHeight(), THFaceSDKImageFormat.BGR);
            System.out.println(name + ": " + faces.length + " face(s)");
            for (THFI_FacePos face : faces) {
                System.out.printf("  box (%d,%d)-(%d,%d) yaw %d pitch %d roll %d confidence %.2f, %d landmarks%n",
                        face.rcFace.left, face.rcFace.top, face.rcFace.right, face.rcFace.bottom,
                        face.fAngle.yaw, face.fAngle.pitch, face.fAngle.roll, face.fAngle.confidence, face.landmarks.count);
            }
        }
        // Comparison, search and liveness all need a second image, so with fewer than two readable
        // images the run ends here with status 0.
        if (images.size() < 2) {
            System.out.println("Name two readable images or more to compare, search and check liveness.");
            System.exit(0);
        }

        BufferedImage first = images.get(0);
        byte[] firstBgr = bgrs.get(0);
        // The first image is the probe; every later image becomes a gallery Feature keyed by its
        // file name, which is what the search prints back.
        byte[] firstFeature = THFaceFeatureSDK.getInstance().extractFaceFeature(firstBgr, first.getWidth(), first.getHeight(), THFaceSDKImageFormat.BGR);
        List<Feature> gallery = new ArrayList<>();
        for (int i = 1; i < images.size(); i++) {
            BufferedImage other = images.get(i);
            Feature feature = new Feature();
            feature.setFeatrueId(names.get(i));
            feature.setFeature(THFaceFeatureSDK.getInstance().extractFaceFeature(bgrs.get(i), other.getWidth(), other.getHeight(), THFaceSDKImageFormat.BGR));
            gallery.add(feature);
            // The tests expect scores near 1 for the same face and below 0.5 for different faces.
            System.out.printf("compare %s with %s: %.3f%n", names.get(0), names.get(i), FeatureComparator.compare(firstFeature, feature.getFeature()));
        }

        FeatureComparator comparator = new FeatureComparator(new MemCachedFeatureDataProvider(gallery, MemCachedFeatureDataProvider.MaxDataSize));
        // The search extracts the probe's feature again from the pixels. By default it stops at a
        // feature over the threshold, else it returns the best one with NotHitThreshold and its
        // score.
        FeatureComparator.ComparisonResultSet result = comparator.search(firstBgr, first.getWidth(), first.getHeight(), THFaceSDKImageFormat.BGR);
        List<String> found = new ArrayList<>();
        for (Feature feature : result.getFeatures()) {
            found.add(feature.getFeatrueId());
        }
        System.out.printf("search %s: %s, score %.3f, %s%n", names.get(0), result.getResult(), result.getScore(), found);

        // Only the first image's width and height are passed, and they are used for both frames,
        // so the second image's bytes are read at that size. The result holds one score per frame,
        // colour first.
        float[] live = THFaceLiveSDK.getInstance().isFaceAlive(firstBgr, bgrs.get(1),
                first.getWidth(), first.getHeight(), THFaceSDKImageFormat.BGR);
        System.out.printf("liveness %s (colour) with %s (IR): %.3f %.3f%n", names.get(0), names.get(1), live[0], live[1]);
        // Ends now rather than when the comparator's idle pool threads end, 3 s later.
        System.exit(0);
    }

    private static BufferedImage read(String name) {
        try {
            // ImageIO.read gives null when no installed reader knows the format, and I/O errors
            // become null too, so main needs one check for both.
            return ImageIO.read(new File(name));
        } catch (IOException e) {
            return null;
        }
    }

    /** The image as rows of B, G, R bytes with no padding. */
    private static byte[] bgr(BufferedImage image) {
        // Drawing onto a new TYPE_3BYTE_BGR image turns any source type (grey, palette or with
        // alpha) into three bytes per pixel, and transparent parts land on the zeroed black
        // background. A 4×2 image gives 24 bytes.
        BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        bgr.getGraphics().drawImage(image, 0, 0, null);
        // DataBufferByte.getData hands back the raster's own array, so the bytes the SDK reads are
        // exactly the drawn image.
        return ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
    }
}
