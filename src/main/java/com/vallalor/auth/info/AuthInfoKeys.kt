/*
 * Turns an auth-info XML stream into an AuthInfo object in one streaming SAX pass. As each element
 * closes, parse builds its slash-joined path from a stack of open element names. When that path is
 * in one of the fixed path sets, the element's text goes into one of five maps: general fields,
 * version, API URLs, authentication types or user. buildAuthInfo then checks that the required
 * keys exist and assembles Version, ApiUrls, the AuthType list and UserInfo from those maps. Any
 * exception on the way, whether from the parser, the key check or a missing value, reaches the
 * caller as AuthInfoException.
 */
package com.vallalor.auth.info

import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import java.io.InputStream
import java.security.InvalidParameterException
import java.util.Collections
import java.util.LinkedList
import java.util.Stack
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

internal class AuthInfoKeys {
    companion object Parser {
        /**
         * These are key names, not paths, that checkRequiredKeys demands among the collected map
         * keys. They cover every version field, both ports and the login and logout URLs, so the
         * !! reads of those in buildAuthInfo find non-null values once the check passes.
         */
        private val topLevelKeys: Set<String> = Collections.unmodifiableSet(
            setOf(
                "api_version",
                "server_api_version",
                "document_version",
                "product_version",
                "external_version",
                "build",
                "mobile_api_version",
                "publishing_method",
                "LoginUrl",
                "LogoutUrl",
                "http_port",
                "ssl_port"
            )
        )

        /**
         * Full element paths whose text is stored in the authInfo map under the element's own
         * name, e.g. the text of /authinfo/ssl_port becomes authInfo["ssl_port"].
         */
        private val authInfoKeys: Set<String> = Collections.unmodifiableSet(
            setOf(
                "/authinfo/modulus",
                "/authinfo/exponent",
                "/authinfo/authenticity_token",
                "/authinfo/http_port",
                "/authinfo/ssl_port",
                "/authinfo/ssl",
                "/authinfo/multi_site_enabled",
                "/authinfo/needs_credentials"
            )
        )

        /**
         * Paths under /authinfo/version; each value lands in the version map keyed by its leaf
         * name, such as "build".
         */
        private val versionPaths: Set<String> = Collections.unmodifiableSet(
            setOf(
                "/authinfo/version/api_version",
                "/authinfo/version/server_api_version",
                "/authinfo/version/document_version",
                "/authinfo/version/product_version",
                "/authinfo/version/external_version",
                "/authinfo/version/mobile_api_version",
                "/authinfo/version/publishing_method",
                "/authinfo/version/build"
            )
        )

        /**
         * URL paths whose value is keyed by the parent element rather than by "url", so
         * /authinfo/api/LoginUrl/url is stored as api["LoginUrl"].
         */
        private val apiUrlPaths: Set<String> = Collections.unmodifiableSet(
            setOf(
                "/authinfo/api/LoginUrl/url",
                "/authinfo/api/LogoutUrl/url",
                "/authinfo/api/KerberosLoginUrl/url",
                "/authinfo/api/SspiLoginUrl/url",
                "/authinfo/api/ClientCertificateLoginUrl/url",
                "/authinfo/api/SiteSamlLoginInfoUrl/url",
                "/authinfo/api/PKCELoginUrl/url",
                "/authinfo/api/PKCELoginBrowserUrl/url",
                "/authinfo/api/PKCEGenerateCodeChallengeBrowserUrl/url"
            )
        )

        /**
         * The signed-in user, present only when the request carried a session; each value is stored
         * under its own name, e.g. "luid".
         */
        private val userPaths: Set<String> = Collections.unmodifiableSet(
            setOf(
                "/authinfo/user/luid",
                "/authinfo/user/domain",
                "/authinfo/user/name"
            )
        )

        /**
         * Every element at this path is appended to a list instead of overwriting, so several
         * authentication types can be collected.
         */
        private val authTypePath: Set<String> = Collections.unmodifiableSet(
            setOf(
                "/authinfo/authentication/authentication_type"
            )
        )

        /**
         * Runs only after the whole document has been read. The required-key check comes first so
         * the later !! reads of required values see non-null entries, while the optional URLs and
         * all user fields may stay null.
         */
        private fun buildAuthInfo(
            authInfo: HashMap<String, String>,
            version: HashMap<String, String>,
            api: HashMap<String, String>,
            authTypes: HashMap<String, ArrayList<String>>,
            user: HashMap<String, String>
        ): AuthInfo {

            // Check to make sure all keys are present
            checkRequiredKeys(authInfo, version, api, authTypes)

            // Create version info
            val versionInfo = Version(
                apiVersion = version["api_version"]!!,
                serverApiVersion = version["server_api_version"]!!,
                documentVersion = version["document_version"]!!,
                productVersion = version["product_version"]!!,
                externalVersion = version["external_version"]!!,
                build = version["build"]!!,
                publishingMethod = version["publishing_method"]!!,
                mobileApiVersion = version["mobile_api_version"]!!
            )

            // Create auth types
            val types: LinkedList<AuthType> = LinkedList()
            // The order of the authentication_type elements is kept. If none appeared the list is
            // empty, and unrecognized names become AuthType.UNKNOWN.
            authTypes["authentication_type"]?.forEach { authTypeStr ->
                Logger.debug(LogCategory.NATIVE) { "Authentication type $authTypeStr" }
                types.add(AuthType.fromSerializedName(authTypeStr))
            }

            // Create ApiUrls
            val apiUrls = ApiUrls(
                loginUrl = api["LoginUrl"]!!,
                logoutUrl = api["LogoutUrl"]!!,
                kerberosLoginUrl = api["KerberosLoginUrl"],
                sspiLoginUrl = api["SspiLoginUrl"],
                clientCertificateLoginUrl = api["ClientCertificateLoginUrl"],
                siteSamlLoginInfoUrl = api["SiteSamlLoginInfoUrl"],
                pkceLoginUrl = api["PKCELoginUrl"],
                pkceGenerateCodeChallengeBrowserUrl = api["PKCEGenerateCodeChallengeBrowserUrl"],
                pkceLoginBrowserUrl = api["PKCELoginBrowserUrl"]
            )

            // The ssl and multi_site_enabled elements are not required; when absent, parseFlag
            // reads them as false.
            return AuthInfo(
                httpPort = authInfo["http_port"]!!,
                sslPort = authInfo["ssl_port"]!!,
                sslEnabled = parseFlag(authInfo["ssl"]),
                multipleSitesEnabled = parseFlag(authInfo["multi_site_enabled"]),
                versionInfo = versionInfo,
                authTypes = types,
                apiUrls = apiUrls,
                user = UserInfo(luid = user["luid"], domain = user["domain"], name = user["name"])
            )
        }

        /**
         * Called through the companion as AuthInfoKeys.parse. The result is built only after the
         * SAX parser has processed the last element.
         */
        @Throws(AuthInfoException::class)
        fun parse(xml: InputStream): AuthInfo {
            return try {
                val factory: SAXParserFactory = SAXParserFactory.newInstance()
                // External general and parameter entities are switched off here, and resolveEntity
                // below throws as well, so entity references to outside content are refused.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)

                val parser: SAXParser = factory.newSAXParser()
                val authInfo = HashMap<String, String>()
                val version = HashMap<String, String>()
                val api = HashMap<String, String>()
                val authTypes = HashMap<String, ArrayList<String>>()
                val user = HashMap<String, String>()
                // Holds the names of the currently open elements, outermost at the bottom; every
                // element path is built from it.
                val stack: Stack<String> = Stack()

                // Shared text buffer, cleared at each start tag. For a leaf element it holds
                // exactly that element's text, untrimmed, when the element closes.
                val text = StringBuilder()

                parser.parse(xml, object : DefaultHandler() {

                    // The parser may hand one value over in several chunks (e.g. around an entity),
                    // so chunks are joined until endElement stores them for the element that just
                    // closed.
                    override fun characters(ch: CharArray?, start: Int, length: Int) {
                        if (ch != null) text.append(ch, start, length)
                    }

                    override fun startElement(
                        uri: String?,
                        localName: String?,
                        qName: String?,
                        attributes: Attributes?
                    ) {
                        // Elements without a qualified name are neither pushed here nor popped in
                        // endElement, which keeps the stack balanced.
                        if (qName == null) {
                            return
                        }
                        text.setLength(0)
                        stack.push(qName)
                    }

                    override fun endElement(uri: String?, localName: String?, qName: String?) {
                        if (qName == null) {
                            return
                        }

                        // The path is taken before popping so that it ends with the closing
                        // element, e.g. /authinfo/version/build.
                        val path: String = pathOf(stack)
                        stack.pop()

                        val value = text.toString()
                        // Paths outside all five sets are ignored. For the map cases, a repeated
                        // element overwrites the earlier value.
                        when {
                            authInfoKeys.contains(path) -> authInfo[qName] = value
                            versionPaths.contains(path) -> version[qName] = value
                            userPaths.contains(path) -> user[qName] = value
                            // After the pop, the top of the stack is the parent of url, such as
                            // LoginUrl, and that name becomes the key.
                            apiUrlPaths.contains(path) -> api[stack.peek()] = value
                            authTypePath.contains(path) -> {
                                // Creates and registers the list on the first occurrence, then
                                // reuses it for later ones.
                                val list = authTypes.getOrElse(qName) {
                                    ArrayList<String>().also { authTypes[qName] = it }
                                }
                                list.add(value)
                            }
                        }
                    }

                    override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
                        throw UnsupportedOperationException("Resolving entities disallowed: $publicId, $systemId")
                    }
                })

                buildAuthInfo(authInfo, version, api, authTypes, user)
            } catch (e: Exception) {
                // Wraps parser errors, the InvalidParameterException from checkRequiredKeys and
                // any NullPointerException from a !! read into one AuthInfoException, keeping the
                // cause.
                throw AuthInfoException("failed to deserialize auth info", e)
            }
        }

        /**
         * Iterating a Stack goes from bottom to top, so [authinfo, user, name] gives
         * /authinfo/user/name; an empty stack gives an empty string.
         */
        private fun pathOf(stack: Stack<String>): String {
            val path = StringBuilder("")
            for (element in stack) {
                path.append("/$element")
            }
            return path.toString()
        }

        /**
         * Checks the union of keys from four maps, not which map holds each one. The user map is
         * left out, and its values may be null in UserInfo.
         */
        private fun checkRequiredKeys(
            authInfo: HashMap<String, String>,
            version: HashMap<String, String>,
            api: HashMap<String, String>,
            authTypes: HashMap<String, ArrayList<String>>
        ) {
            val keys = HashSet<String>().apply {
                addAll(authInfo.keys)
                addAll(version.keys)
                addAll(api.keys)
                addAll(authTypes.keys)
            }

            // Throws on the first missing name in the set's iteration order and reports only that
            // one.
            for (requiredKey in topLevelKeys) {
                if (!keys.contains(requiredKey)) {
                    throw InvalidParameterException("missing xml element $requiredKey")
                }
            }
        }

        /**
         * Returns true only when the text is "true" in any letter case; null, empty or other text
         * such as "1" gives false.
         */
        private fun parseFlag(s: String?): Boolean {
            return s?.toLowerCase()?.toBoolean() == true
        }
    }
}
