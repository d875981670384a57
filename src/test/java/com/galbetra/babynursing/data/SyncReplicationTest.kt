package com.galbetra.babynursing.data

import com.couchbase.lite.Manager
import com.couchbase.lite.android.AndroidContext
import com.couchbase.lite.replicator.Replication
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.nursing.NursingCouchMgr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncReplicationTest {
    @After
    fun forgetDatabase() {
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun oneShotSyncCarriesEntriesButNotPhotosToAnotherDevice() {
        val app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        forgetDatabase()
        System.setProperty(Replication.SYNC_DIR_PROPERTY, app.filesDir.path + "/sync-server")
        val mgr = CouchLiteMgr.getInstance(app)
        mgr.mChannelIds.add("family")
        val nursing = NursingCouchMgr.insertNursing(Nursing("baby"))
        ModelMgr.save(nursing)
        val photo = BabyPhoto("baby").apply { id = mgr.createDocument().id; cblChannel = mgr.mChannelIds }
        ModelMgr.save(photo)

        var completed = false
        mgr.startReplicationNonContinuous(object : CouchLiteMgr.NonContinuousSyncListener {
            override fun onSyncCompleted() { completed = true }
        })
        mgr.onAppTerminate()

        val otherDevice = Manager(AndroidContext(app), Manager.DEFAULT_OPTIONS).getDatabase("other-device")
        val pull = otherDevice.createPullReplication(URL(mgr.SYNC_URL_HTTP))
        pull.setChannels(listOf("family"))
        pull.start()
        assertTrue(completed)
        assertEquals("baby", otherDevice.getDocument(nursing.id).getProperty("nursingBaby"))
        assertNull(otherDevice.getDocument(photo.id).properties)
    }
}
