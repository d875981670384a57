/*
 * Loads percentile growth curves for head size, length and weight from per-sex XML assets,
 * converting each value into the unit chosen in UserSettings. The three public methods differ only
 * in the asset base name and measure type they pass to growthDataFromFileName. That method builds
 * the file name, returns a cached result when present, and otherwise tokenizes the file with a
 * Scanner. The result maps each percentile label to a list of points, each point a two-entry map
 * keyed by one-character labels.
 */
package com.galbetra.babynursing.managers;

import android.content.Context;

import com.couchbase.lite.Cache;
import com.galbetra.babynursing.model.UserSettings;
import com.galbetra.babynursing.types.HeadSizeType;
import com.galbetra.babynursing.types.HeightType;
import com.galbetra.babynursing.types.WeightType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import timber.log.Timber;

public class GrowthChartManager {

    /**
     * Inches times this give centimeters: 20 in becomes 50.8 cm.
     */
    public final static float INCHES_TO_CENTIMETER_RATIO = 2.54f;
    /**
     * Ounces times this give kilograms: 160 oz becomes about 4.536 kg.
     */
    public final static float OUNCE_TO_KILOGRAM_RATIO = 0.02834952f;
    public final static float CM_TO_INCH = 0.39370078f;



    //region Instance
    private static GrowthChartManager ourInstance = new GrowthChartManager();

    /**
     * One instance is created when the class loads, so all callers share its cache.
     */
    public static GrowthChartManager getInstance() {
        return ourInstance;
    }
    //endregion

    private enum SizeType {
        Weight,
        Height,
        HeadSize
    }

    //region Public Methods
    //Creates growth data for heads and passes it back
    public HashMap<String, ArrayList<Map<String, Float>>> headSizeDataForIsBoy(boolean isBoy, Context mContext) {

        return growthDataFromFileName("GrowthDataHead", isBoy, SizeType.HeadSize, mContext);
    }

    //Creates growth data for heights and passes it back
    public HashMap<String, ArrayList<Map<String, Float>>> heightDataForIsBoy(boolean isBoy, Context mContext) {

        return growthDataFromFileName("GrowthDataLength", isBoy, SizeType.Height, mContext);
    }

    //Creates growth data for weights and passes it back
    public HashMap<String, ArrayList<Map<String, Float>>> weightDataForIsBoy(boolean isBoy, Context mContext) {

        return growthDataFromFileName("GrowthDataWeight", isBoy, SizeType.Weight, mContext);
    }
    //endregion

    private Cache<String, HashMap<String, ArrayList<Map<String, Float>>>> growthChartCache = new Cache<>(3);

    /**
     * Scanner splits on whitespace, so each tag with its text must form one token. The expected
     * layout is an outer <dict> of percentile keys, each followed by an <array> of inner <dict>s
     * holding two key/real pairs.
     */
    private HashMap<String, ArrayList<Map<String, Float>>> growthDataFromFileName(String defaultName, boolean isBoy, SizeType sizeType, Context mContext) {

        HashMap<String, ArrayList<Map<String, Float>>> growthData = new HashMap<>();
        ArrayList<Map<String, Float>> dataPoints = new ArrayList<>();
        Map<String, Float> dataPoint = new HashMap<>();


        // The file name is the base name plus "Boy.xml" or "Girl.xml", such as
        // "GrowthDataWeightGirl.xml", and it is also the cache key.
        String sex = isBoy ? "Boy.xml" : "Girl.xml";
        String fileName = String.format("%s%s", defaultName, sex);
        Timber.d("fileName %s", fileName);

        // A cached result skips reading and converting the asset.
        if (growthChartCache.get(fileName) != null) {
            growthData = growthChartCache.get(fileName);
            Timber.d("cache accessed");

        } else {
            try {
                InputStream fin;
                fin = mContext.getAssets().open(fileName);

                Scanner scanner = new Scanner(fin);

                String currentToken;
                while (scanner.hasNext()) {
                    currentToken = scanner.next();

                    if (currentToken.equals("<dict>")) {
                        while (true) {
                            // Each token here is either a percentile key or the outer </dict>,
                            // which ends the parse of this dictionary. "<key>" is five characters,
                            // so substring(5, lastIndexOf('<')) of "<key>X</key>" yields "X".
                            String percentile = scanner.next();
                            if (percentile.equals("</dict>")) {
                                break;
                            }

                            // extract percentile
                            String labelPercentile = percentile.substring(5, percentile.lastIndexOf('<'));

                            //read <array>
                            if (scanner.next().equals("<array>")) {
                                currentToken = "";
                            }

                            // Reads up to the closing </array>. Tokens other than <dict>, such as
                            // each inner dictionary's </dict>, are skipped, so one point is parsed
                            // per inner <dict>.
                            while (!currentToken.equals("</array>")) {
                                currentToken = scanner.next();
                                if (!currentToken.equals("<dict>")) {
                                    continue;
                                }

                                //read <key>A</key>
                                String label1 = String.valueOf(scanner.next().charAt(5));

                                //read <real>16.3143916463852</real>
                                String value1Token = scanner.next();
                                // Labels keep only the character after "<key>", so keys must be
                                // one character long. Values drop the first eight characters of
                                // the token and end at its last '<'.
                                float value1 = Float.parseFloat(value1Token.substring(8, value1Token.lastIndexOf('<')));

                                //read <key>Y</key>
                                String label2 = String.valueOf(scanner.next().charAt(5));

                                //read <real>16.3143916463852</real>
                                String value2Token = scanner.next();
                                Float value2 = null;


                                // Only the second value is converted; the first is stored as read.
                                if (sizeType.equals(SizeType.Weight)) {
                                    int index = value2Token.lastIndexOf('<');
                                    if (UserSettings.Companion.getInstance().getWeightMetric().equals(WeightType.LbOz.getTypeName()) || UserSettings.Companion.getInstance().getWeightMetric().equals(WeightType.Lb.getTypeName())) {
                                        // Raw weights are ounces. The pound settings divide by 16,
                                        // so 160 gives 10, and any other setting converts to
                                        // kilograms.
                                        value2 = Float.parseFloat(value2Token.substring(8, index)) / 16;
                                    } else {
                                        value2 = Float.parseFloat(value2Token.substring(8, index)) * OUNCE_TO_KILOGRAM_RATIO;
                                    }
                                } else if (sizeType.equals(SizeType.Height)) {
                                    // Raw length and head values are inches. The centimeter
                                    // setting multiplies by 2.54; any other setting keeps inches.
                                    if (UserSettings.Companion.getInstance().getHeightMetric().equals(HeightType.Cm.getTypeName())) {
                                        value2 = Float.parseFloat(value2Token.substring(8, value2Token.lastIndexOf('<'))) * INCHES_TO_CENTIMETER_RATIO;
                                    } else {
                                        value2 = Float.parseFloat(value2Token.substring(8, value2Token.lastIndexOf('<')));
                                    }
                                } else {
                                    if (UserSettings.Companion.getInstance().getHeadsizeMetric().equals(HeadSizeType.Cm.getTypeName())) {
                                        value2 = Float.parseFloat(value2Token.substring(8, value2Token.lastIndexOf('<'))) * INCHES_TO_CENTIMETER_RATIO;
                                    } else {
                                        value2 = Float.parseFloat(value2Token.substring(8, value2Token.lastIndexOf('<')));
                                    }
                                }


                                dataPoint.put(label1, value1);
                                dataPoint.put(label2, value2);
                                dataPoints.add(dataPoint);
                                // A new map after each add keeps stored points from being
                                // overwritten by the next one; the list is renewed after each
                                // percentile for the same reason.
                                dataPoint = new HashMap<>();
                            }
                            growthData.put(labelPercentile, dataPoints);
                            dataPoints = new ArrayList<>();
                        }
                    }
                }
                scanner.close();
                fin.close();

            } catch (IOException e) {
                // A read failure is only logged; whatever was parsed so far, possibly an empty
                // map, is still cached and returned.
                e.printStackTrace();

            }

            growthChartCache.put(fileName, growthData);
        }
        return growthData;
    }

}
