/*
 * Builds Retrofit clients for the MDM and ingest servers, each using an OkHttp client that signs
 * requests through HmacInterceptor. Base URLs come from values read through KeyStoreManager and
 * fall back to fixed hosts when the stored value is unusable. Every service call builds a new
 * OkHttp client and Retrofit instance, so nothing is cached between calls and a newly stored URL
 * or key takes effect on the next call.
 */
package com.sellelio.camera.api

import android.content.Context
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getMdmUrl
import com.sellelio.camera.security.getServerUrl
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val PROD_BASE_URL = "https://api.camera-vendor.example"
    private const val MDM_BASE_URL = "https://mdm.camera-vendor.example"
    private const val DEPLOY_BASE_URL = "https://deploy.camera-vendor.example"

    fun buildOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(HmacInterceptor(context))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Provisioned MDM URL, or the default host when none usable is stored. */
    fun getMdmUrl(context: Context): String {
        val ksm = KeyStoreManager(context)
        val stored = ksm.getMdmUrl(context)
        // A stored URL is used only if it is non-blank and contains neither
        // "local.camera-vendor.example" nor "PLACEHOLDER"; for example, a value containing
        // "PLACEHOLDER" falls back to MDM_BASE_URL.
        return if (!stored.isNullOrBlank() && !stored.contains("local.camera-vendor.example") && !stored.contains("PLACEHOLDER")) stored else MDM_BASE_URL
    }

    fun getDeployUrl(context: Context): String {
        // The context is not read, so the deploy host is always the constant.
        return DEPLOY_BASE_URL
    }

    /** Provisioned server URL, or the production host when none usable is stored. */
    fun getServerUrl(context: Context): String {
        val ksm = KeyStoreManager(context)
        val stored = ksm.getServerUrl(context)
        // Same filter as getMdmUrl, with PROD_BASE_URL as the fallback.
        return if (!stored.isNullOrBlank() && !stored.contains("local.camera-vendor.example") && !stored.contains("PLACEHOLDER")) stored else PROD_BASE_URL
    }

    fun getMdmService(context: Context): MdmService {
        // The trailing slash is added because Retrofit requires base URLs to end in "/", so
        // relative paths such as "enroll" resolve under the host.
        val retrofit = Retrofit.Builder()
            .baseUrl("${getMdmUrl(context)}/")
            .client(buildOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(MdmService::class.java)
    }

    fun getIngestService(context: Context): IngestService {
        val retrofit = Retrofit.Builder()
            .baseUrl("${getServerUrl(context)}/")
            .client(buildOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(IngestService::class.java)
    }
}
