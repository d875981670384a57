package com.galbetra.babynursing.data

import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CouchLiteMgrTest {
    /** CouchLiteMgr keeps the first database it opens for the whole process; this test opens its own. */
    @Before
    fun forgetDatabase() {
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun savedBabyIsReadBackAfterTheDatabaseIsReopened() {
        val app = RuntimeEnvironment.getApplication()
        val birthday = Date(1_600_000_000_000)
        CouchLiteMgr.getInstance(app).saveBaby("Ada", true, birthday, "O+")

        val babies = CouchLiteMgr(app).getAllBabies()

        assertEquals(listOf("Ada"), babies.map { it.name })
        assertEquals(birthday, babies[0].birthday)
        assertTrue(babies[0].isBoy)
        assertEquals("O+", babies[0].bloodType)
    }

    @Test
    fun aBabyMarkedDeletedIsNoLongerListed() {
        val mgr = CouchLiteMgr.getInstance(RuntimeEnvironment.getApplication())
        val gone = mgr.saveBaby("Bea", false, Date(), "A+")
        mgr.saveBaby("Cal", true, Date(), "B+")

        ModelMgr.deleteModel(gone.id)

        assertEquals(listOf("Cal"), mgr.getAllBabies().map { it.name })
        assertEquals(1, mgr.babyCount)
    }
}
