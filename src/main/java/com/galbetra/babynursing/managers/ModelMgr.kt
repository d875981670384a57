/*
 * Maps BaseModel objects to and from Couchbase Lite documents through the Jackson ObjectMapper
 * held by CouchLiteMgr, and writes them back. A save merges the document's stored properties with
 * the mapped model values, with later values winning, then drops every null-valued key before the
 * new revision is written. Deletion is soft: a markDocDeletedDate property is set and the document
 * is saved again. A read turns document properties into the requested model class and copies the
 * document id onto the result.
 */
package com.galbetra.babynursing.managers

import com.couchbase.lite.Document
import com.fasterxml.jackson.databind.ObjectMapper
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.model.BaseModel
import java.util.Date
import timber.log.Timber

class ModelMgr {
    companion object {
        /**
         * Keys are iterated over a copied list so that removing entries from the map does not
         * disturb the loop; for example {a=1, b=null} becomes {a=1}, with one log line per removed
         * key.
         */
        private fun deleteNullProps(props: HashMap<String, Any?>) {
            for (key in props.keys.toList())
                if(props[key] == null) {
                    props.keys.remove(key)
                    Timber.d("successfully removed keys")
                }
        }

        // Soft delete: the model is only marked as deleted and saved again.
        fun deleteModel(model: BaseModel?) {
            model?.apply {
                this.markDocDeletedDate = Date()
                save(this)
            }
        }

        /**
         * Same soft delete as the model variant, but it works on the stored properties directly,
         * so no model class is needed; a null id or an id with no document does nothing.
         */
        fun deleteModel(id: String?) {
            id?.apply {
                CouchLiteMgr.getInstance(StartApp.context).getDocument(this)?.apply {
                    val props: HashMap<String, Any?> = HashMap(properties.size)
                    props.putAll(properties)
                    props["markDocDeletedDate"] = java.util.Date()
                    deleteNullProps(props)
                    Timber.d("New Props: $props")
                    // Returning true from the update callback lets the new revision be saved with
                    // the merged properties.
                    update { newRevision ->
                        newRevision?.properties = props
                        true
                    }
                }
            }
        }

        fun <T : BaseModel> docToModel(document: Document, aClass: Class<T>): T {
            // mObjectMapper must already be set; otherwise the !! throws NullPointerException.
            val objectMapper: ObjectMapper = CouchLiteMgr.getInstance(StartApp.context).mObjectMapper!!
            var currentModel: T = objectMapper.convertValue(document.properties, aClass)
            // The id comes from the document and overrides any id the mapper produced from the
            // properties.
            currentModel.id = document.id
            return currentModel
        }

        fun <T : BaseModel> modelForId(documentId: String?, aClass: Class<T>): T? {
            documentId?.apply {
                CouchLiteMgr.getInstance(StartApp.context).documentWithId(documentId)?.apply {
                    return docToModel(this, aClass)
                }
            }
            Timber.e("modelForId: id is null")
            return null
        }

        fun modelToDoc(model: Any) : Map<String, Any> {
            val objectMapper: ObjectMapper = CouchLiteMgr.getInstance(StartApp.context).mObjectMapper!!
            // The cast is unchecked; the mapper turns the model's fields into a map of property
            // names to values.
            return objectMapper.convertValue(model, Map::class.java) as Map<String, Any>
        }

        fun save(doc: Document?): Document? {
            doc?.apply {
                val props = HashMap<String, Any?>()
                val docProperties = doc.properties
                if (docProperties != null)
                    props.putAll(docProperties)
                // Stored values are passed through the object mapper so they are written in the
                // same form as model values.
                props.putAll(modelToDoc(props))
                deleteNullProps(props)
                update { newRevision ->
                    newRevision?.properties = props
                    true
                }
                Timber.d("New Props: $props")
                return doc
            }
            return null
        }

        fun save(model: BaseModel?): Document? {
            model?.apply {
                // A model whose id matches no stored document takes the create branch below.
                var doc: Document? = CouchLiteMgr.getInstance(StartApp.context).getDocument(this.id)

                val props = HashMap<String, Any?>()
                if (doc != null) {
                    val docProperties = doc.properties
                    if (docProperties != null)
                        props.putAll(docProperties)
                    // Model values overwrite stored values key by key, and a null model field
                    // removes that key: stored {x=1, z=5} with model {x=2, z=null} is written as
                    // {x=2}.
                    props.putAll(modelToDoc(model))
                    deleteNullProps(props)
                    doc.update { newRevision ->
                        newRevision?.properties = props
                        true
                    }
                } else {
                    val docProperties = CouchLiteMgr.getInstance(StartApp.context).createDocument().properties
                    if (docProperties != null)
                        props.putAll(docProperties)
                    props.putAll(modelToDoc(model))
                    deleteNullProps(props)
                    doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
                    doc.putProperties(props)
                }
                Timber.d("New Props: $props")
                return doc
            }
            return null
        }
    }
}
