/*
 * Exercises the reference-data layer against the signed-in account's local database: code lookups
 * by text and code type, hospitals near a location, CPT and hospital favourites with their sync
 * flags, and the yearly carry-over of CPT favourites. Each test signs in first, because
 * DRBO_RefData reads that account's data. Favourites are changed through DRBO_RefDataFavorite and
 * read back through DRBO_RefData. The favourites test calls refreshFavoriteIDValues after its
 * changes and before it reads the order and the flags back.
 */
package com.garrolor.cloud.android.business.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrolor.cloud.android.AppTestBase;
import com.garrolor.cloud.android.business.dto.CLLocation;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.RefDataTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DRBO_RefDataTest extends AppTestBase {

    /**
     * The procedure code type, used as the type of most lookups and favourites below.
     */
    private static final RefDataTypePreciseEnum CPT = RefDataTypePreciseEnum.RefDataTypeProcedure;
    /**
     * Client guid of a hospital that must exist in the reference data; it is the key for the
     * hospital-favourite steps.
     */
    private static final String MASS_GENERAL = "e6ae75b6-4a69-5d2a-86cb-e1d63993303e";

    @Test
    public void codeSearchFindsCodesAsTheCodingScreenAsks() throws Exception {
        signedIn("ann@example.com");
        // CodeSearchFragment passes the typed text and the screen's code type.
        assertEquals("E11.9", DRBO_RefData.search("e119", RefDataTypePreciseEnum.RefDataTypeDiagnosis).get(0).getCode());
        // Both sides become plain code lists, so the assertion checks which codes the text search
        // returns and their order.
        assertEquals(codes("99221", "99222", "99223"), codes(DRBO_RefData.search("initial hospital", CPT)));
        // A procedure code is found by the CPT lookup but not by the ICD lookup, so the two
        // lookups stay apart by code type.
        assertEquals("Subsequent hospital care, moderate", DRBO_RefData.getCPTCode("99232").getShortName());
        assertNull(DRBO_RefData.getICDCode("99232"));
    }

    @Test
    public void nearbyHospitalsLieWithinTheRangeOnBothAxesNearestFirst() throws Exception {
        signedIn("ann@example.com");
        // The range of 10 is applied to latitude and longitude separately, so the search area is a
        // box around the point.
        ArrayList<DRDTO_Hospital> nearChicago = DRBO_RefData.findNearByHospitals(new CLLocation(41.895, -87.621), 10);
        List<String> names = new ArrayList<>();
        for (DRDTO_Hospital hospital : nearChicago) {
            names.add(hospital.getHospitalShortName());
        }
        // Johns Hopkins is within 10 degrees of latitude, not of longitude.
        assertEquals(List.of("Northwestern", "Saint Marys", "Cleveland Clinic"), names);
        // A null location gives an empty list, not an exception.
        assertTrue(DRBO_RefData.findNearByHospitals(null, 10).isEmpty());
    }

    @Test
    public void favouritesAreKeptInStepWithTheListsAndTheSyncFlags() throws Exception {
        signedIn("ann@example.com");
        DRBO_RefDataFavorite.addRefDataFavoriteByCode("99231", CPT);
        DRBO_RefDataFavorite.addRefDataFavoriteByCode("99233", CPT);
        // One use raises the count of 99233 above that of 99231, and that count decides the
        // favourites order.
        DRBO_RefDataFavorite.useRefDataFavorite("99233", RefDataTypeEnum.RefDataCPT);
        DRBO_RefData.refreshFavoriteIDValues();
        // Most used first.
        assertEquals(codes("99233", "99231"), codes(DRBO_RefData.getCPTFavorites(CPT, "")));
        assertTrue(DRBO_RefData.getCPTCode("99233").isFavorite());

        DRBO_RefDataFavorite.deleteRefDataFavoriteByCode("99233", CPT);
        ArrayList<DRDTO_RefData> left = DRBO_RefData.getCPTFavorites(CPT, "");
        assertEquals(codes("99231"), codes(left));
        // The remaining favourite is renumbered from 0 after the one before it is removed.
        assertEquals(0, left.get(0).getOrderId());
        // Search results show the cleared favourite flag as soon as the favourite is deleted.
        assertFalse(DRBO_RefData.search("99233", CPT).get(0).isFavorite());

        DRBO_RefData.setHospitalFavorite(MASS_GENERAL, true, true);
        assertEquals(MASS_GENERAL, DRBO_RefData.getAllFavoriteHospitals().get(0).getClientGuid());
        // Unfavouriting removes the hospital from the favourites list but keeps a row for the
        // sync, as the next lines check.
        DRBO_RefData.setHospitalFavorite(MASS_GENERAL, false, true);
        assertTrue(DRBO_RefData.getAllFavoriteHospitals().isEmpty());
        // The removal waits for the next sync.
        DRDTO_RefData removal = DRBO_RefData.getHospitalFavoritesNeedingSync().get(0);
        assertEquals(MASS_GENERAL, removal.getGuid());
        assertTrue(removal.isLocallyDeleted());
    }

    @Test
    public void newYearCarriesOverCptFavouritesWhoseCodeIsStillThere() throws Exception {
        signedIn("ann@example.com");
        DRBO_RefDataFavorite.addRefDataFavoriteByCode("99232", CPT);
        DRBO_RefDataFavorite.addRefDataFavoriteByCode("99499", CPT);
        // Stamps every CPT favourite with an old year, so the check treats all of them as last
        // year's.
        DRBO_Base.executeUpdate("UPDATE DRC_FAVORITE_V2_CPT SET VERSION = 2014");

        DRBO_RefData.checkCPTFavoritesForNewYear();

        // 99232 is moved to the current year, while 99499 keeps 2014 and drops out of the
        // favourites list.
        assertEquals(TimeController.getCurrentYear(), version("99232"));
        assertEquals(2014, version("99499"));
        assertEquals(codes("99232"), codes(DRBO_RefData.getCPTFavorites(CPT, "")));
    }

    /**
     * Reads the stored year of one favourite row directly from the table, bypassing the business
     * layer.
     */
    private static int version(String code) {
        return DRBO_Base.readInteger("SELECT VERSION FROM DRC_FAVORITE_V2_CPT WHERE CODE_VALUE = '" + code + "'", "VERSION");
    }

    private static List<String> codes(String... codes) {
        return List.of(codes);
    }

    /**
     * Reduces reference items to their codes, in list order, so they can be compared with the
     * varargs overload.
     */
    private static List<String> codes(List<DRDTO_RefData> items) {
        List<String> codes = new ArrayList<>();
        for (DRDTO_RefData item : items) {
            codes.add(item.getCode());
        }
        return codes;
    }
}
