/*
 * A Gson-mapped, serializable record of one community. It is filled from the snake_case JSON keys
 * named by the annotations, and otherwise from the field names. Every field has a getter, and only
 * colors has a setter, so the rest keep their parsed values. isSSOEnabled ties it to Persona by
 * matching a persona's pk against the sso_personas list.
 */
package com.dorralia.raftr.api.entities.profile;

import com.dorralia.raftr.api.entities.Demographic;
import com.dorralia.raftr.api.entities.ImageResponse;
import com.dorralia.raftr.api.entities.Persona;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A school community. Java, because callers use getter calls on it from Kotlin.
 */
public class Community implements Serializable {

    private int pk;
    private String name;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("informal_name")
    private String informalName;
    private Demographic demographic;
    @SerializedName("web_client_url")
    private String webClientUrl;
    private ImageResponse logo;
    @SerializedName("explore_image")
    private ImageResponse exploreImage;
    /**
     * Primitive, so a missing key reads as false. The same holds for the restrict flags below,
     * while pk and defaultPage read as 0.
     */
    @SerializedName("campus_app_enabled")
    private boolean campusAppEnabled;
    private Colors colors;
    @SerializedName("supporting_colors")
    private List<String> supportingColors;
    @SerializedName("default_country_code")
    private String defaultCountryCode;
    @SerializedName("email_domains")
    private List<String> emailDomains;
    private List<Persona> personas;
    /** Pks of the personas that sign in through the community's SSO. */
    @SerializedName("sso_personas")
    private List<Integer> ssoPersonas;
    @SerializedName("restrict_all_raft_creation")
    private boolean restrictAllRaftCreation;
    @SerializedName("restrict_private_rafts")
    private boolean restrictPrivateRafts;
    @SerializedName("restrict_secret_rafts")
    private boolean restrictSecretRafts;
    /**
     * Boxed Boolean, unlike the primitive flags: a missing key leaves it null rather than false,
     * so its getter can return null.
     */
    @SerializedName("explore_custom_page_name_enabled")
    private Boolean exploreCustomPageNameEnabled;
    @SerializedName("default_page")
    private int defaultPage;

    public int getPk() { return pk; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getInformalName() { return informalName; }
    public Demographic getDemographic() { return demographic; }
    public String getWebClientUrl() { return webClientUrl; }
    public ImageResponse getLogo() { return logo; }
    public ImageResponse getExploreImage() { return exploreImage; }
    public boolean isCampusAppEnabled() { return campusAppEnabled; }
    public Colors getColors() { return colors; }
    public void setColors(Colors colors) { this.colors = colors; }
    public List<String> getSupportingColors() { return supportingColors; }
    public String getDefaultCountryCode() { return defaultCountryCode; }
    public List<String> getEmailDomains() { return emailDomains; }
    public List<Persona> getPersonas() { return personas; }
    public boolean isRestrictAllRaftCreation() { return restrictAllRaftCreation; }
    public boolean isRestrictPrivateRafts() { return restrictPrivateRafts; }
    public boolean isRestrictSecretRafts() { return restrictSecretRafts; }
    /**
     * May return null, and unboxing it straight into a boolean would throw NullPointerException.
     */
    public Boolean getIsExploreCustomPageNameEnabled() { return exploreCustomPageNameEnabled; }
    public int getDefaultPage() { return defaultPage; }

    /** True when members of the given persona sign in through SSO here. */
    public boolean isSSOEnabled(Persona persona) {
        // False when the list or the persona is null; otherwise it matches on the persona's pk.
        // With sso_personas [3, 7], a persona of pk 7 gives true and one of pk 5 gives false.
        return ssoPersonas != null && persona != null && ssoPersonas.contains(persona.getPk());
    }
}
