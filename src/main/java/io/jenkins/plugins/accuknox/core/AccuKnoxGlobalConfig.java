/*
 * Holds the controller-wide AccuKnox defaults (control-plane host, token credential id, and the
 * soft-fail and skip-install flags) and saves them with the Jenkins global configuration. The
 * config form is bound through the annotated setters, which trim the text fields, and then the
 * values are saved. The endpoint and credential fields are checked and filled by the form
 * callbacks, and the credential list comes from AccuKnoxTokenLookup.
 */
package io.jenkins.plugins.accuknox.core;

import hudson.Extension;
import hudson.model.Item;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.accuknox.credentials.AccuKnoxTokenLookup;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

/**
 * System-wide defaults for the AccuKnox plugin. These values seed the per-step defaults;
 * a step (or pipeline) can always override them.
 */
@Extension
public class AccuKnoxGlobalConfig extends GlobalConfiguration {

    /**
     * Held as a bare host without a scheme, or null when blank, because the setter trims it to
     * null.
     */
    private String endpoint;
    private String credentialsId;
    /** Defaulted to {@code false} = fail-closed. Tick to default to fail-open. */
    private boolean softFailDefault;
    /** Defaulted to {@code false}. Tick to default to skipping on-agent scanner install. */
    private boolean skipToolInstallDefault;

    /**
     * Returns the single instance that Jenkins registered through the Extension annotation, so
     * every caller reads the same saved values.
     */
    public static AccuKnoxGlobalConfig get() {
        return GlobalConfiguration.all().get(AccuKnoxGlobalConfig.class);
    }

    public AccuKnoxGlobalConfig() {
        // Loads the saved values while the object is built, so the getters return the stored
        // config from the first call.
        load();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    public boolean isSoftFailDefault() {
        return softFailDefault;
    }

    public boolean isSkipToolInstallDefault() {
        return skipToolInstallDefault;
    }

    @DataBoundSetter
    public void setEndpoint(String endpoint) {
        // Blank or whitespace-only input is stored as null rather than "", so callers only have to
        // check for null.
        this.endpoint = StringUtils.trimToNull(endpoint);
    }

    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        this.credentialsId = StringUtils.trimToNull(credentialsId);
    }

    @DataBoundSetter
    public void setSoftFailDefault(boolean softFailDefault) {
        this.softFailDefault = softFailDefault;
    }

    @DataBoundSetter
    public void setSkipToolInstallDefault(boolean skipToolInstallDefault) {
        this.skipToolInstallDefault = skipToolInstallDefault;
    }

    @Override
    public boolean configure(StaplerRequest req, JSONObject json) {
        // bindJSON goes through the DataBoundSetters, so the same trimming applies to form
        // submits, and the values are saved before true accepts the form.
        req.bindJSON(this, json);
        save();
        return true;
    }

    public FormValidation doCheckEndpoint(@QueryParameter String value) {
        // A blank host only gives a warning, so the form still saves and steps must supply their
        // own endpoint.
        if (StringUtils.isBlank(value)) {
            return FormValidation.warning("Set this if you want jobs to default to a specific control plane. Steps can still override.");
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return FormValidation.error("Enter the host only, no scheme (for example cspm.accuknox.com).");
        }
        return FormValidation.ok();
    }

    public ListBoxModel doFillCredentialsIdItems(@AncestorInPath Item context, @QueryParameter String credentialsId) {
        // Throws for users who are not administrators, so the list is only built for admins.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        return AccuKnoxTokenLookup.fillItems(context, credentialsId);
    }
}
