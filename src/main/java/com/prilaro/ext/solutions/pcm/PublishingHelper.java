/*
 * Runs a batch that publishes and retires policies in an OpenPages repository and writes HTML
 * progress to a JSP writer. go() first loads and validates registry entries into registryEntries.
 * It then runs publishPolicy on each draft matched by findPoliciesToPublish and retirePolicy on
 * each draft matched by findPoliciesToRetire, emailing the outcome of each. The per-policy
 * regEntrySuffix from determineApproach picks the -Hybrid, -Conventional or -Docucentric entries
 * that later steps read, so it must be set first. Field edits flow through updateResource as
 * {bundle, field, value} triples; it unlocks what it edits and records it in lockedObjects so
 * lock() can relock it.
 */
package com.prilaro.ext.solutions.pcm;

import com.google.common.html.HtmlEscapers;
import com.ibm.openpages.api.service.local.application.ApplicationUtils;
import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.SessionUtil;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.apps.sosa.taglib.report.NotificationReportTagClient;
import com.prilaro.ext.solutions.common.PolicyRegistryUtil;
import com.prilaro.ext.solutions.common.PolicyVersionComparator;
import com.prilaro.ext.solutions.common.ResourceUtility;
import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.ContentTypeSummary;
import com.prilaro.sdk.metadata.CurrencyPropertyType;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CopyOptions;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.NodeListOptions;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceLock;
import com.prilaro.sdk.repository.ResourceNode;
import com.prilaro.sdk.repository.ResourceOptions;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.repository.Version;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.SimpleCondition;
import com.prilaro.sdk.search.Value;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * This class does the main work for the Policy Publishing Engine.
 */
public class PublishingHelper {

    /**
     * HTML output target for progress lines, stack traces, debug figures and the report head; go()
     * flushes it after each policy so the page shows progress while the run continues.
     */
    JspWriter out;

    // OP API objects and services
    RepositoryService repService;

    /**
     * Metadata lookups: content types, bundle and property types and enum values, used to check
     * registry entries and to turn registry text into typed field values.
     */
    MetaDataService mdService;

    /**
     * Source of the request-scoped OpenPages session via HttpContext, and the request passed to
     * every I18NClient message lookup.
     */
    HttpServletRequest request;

    /**
     * Supplies repService and mdService, sends the notification emails and resolves the
     * content-type name of each ResourceNode during tree copies and pruning.
     */
    NotificationReportTagClient reportTagClient;

    /**
     * Assigned once in the constructor and used only in updateResource, which passes each edited
     * resource to its update method.
     */
    ObjectService os;

    // Registry Entries
    Map<String, String> registryEntries = new HashMap<String, String>();

    /**
     * Approach suffix of the policy being processed, set by publishPolicy and retirePolicy from
     * determineApproach. Every registry key built with it reads the per-approach variant, so
     * publish, expire, cleanUpDraft, the change builders and getVersionNumberUpdate read the wrong
     * variant if the suffix is left from the previous policy. While it is still null the built key
     * ends in "null", is absent from registryEntries, and get returns null.
     */
    String regEntrySuffix;

    // The resource and the resource set the processing will work on
    ResourceSet resourceSet;

    /**
     * Id of the "SOX.ProjectDefault" set, passed to every getNodes, copy, lock, unlock and
     * association call and to findObjects through resourceSet.
     */
    SetId resourceSetId;

    /**
     * Hierarchy type of that set; findObjects uses its id to look up content-type association
     * paths for nested searches.
     */
    HierarchyType hierType;

    /**
     * Root entity of the expired library, resolved in go() before any policy is processed;
     * findExpiredLibraryParent returns it whenever no matching business entity is found.
     */
    Resource expiredPolicyRoot;

    /**
     * Root entity of the published library, resolved in go(); findPublishedLibraryParent returns
     * it when the draft sits directly in the draft library or no matching entity exists.
     */
    Resource publishedPolicyRoot;

    // The set containing the content type that this code works with
    Set<ContentTypeId> contentTypePaths = new HashSet<ContentTypeId>();

    // Collection to keep track of all the objects locked during processing
    List<ResourceId> lockedObjects = new ArrayList<ResourceId>();

    // Settings for the debug/performance diagnostic information
    boolean debug = false;

    /**
     * Start time in milliseconds, taken in the constructor; printStats reports the time elapsed
     * since then.
     */
    long reportStart = 0;

    /**
     * Divisor applied to every Runtime byte count printed by printStats.
     */
    int mb = 1024;

    /**
     * Number of findObjects calls in this run; the counters here are never reset, so printStats
     * shows running totals across all policies.
     */
    int findResCalls = 0;

    /**
     * Total milliseconds spent in findObjects, from building the criteria to the return of
     * findResources.
     */
    long findResTime = 0;

    /**
     * Incremented at each repService.getNodes call site in publishPolicy, retirePolicy, publish
     * and expire.
     */
    int getNodesCalls = 0;

    /**
     * Milliseconds spent inside those getNodes calls.
     */
    long getNodesTime = 0;

    /**
     * One per copyAssociatedResource call, which is one per node copied by either recursive copy
     * method.
     */
    int copyCalls = 0;

    /**
     * Milliseconds spent inside copyAssociatedResource calls.
     */
    long copyTime = 0;

    /**
     * Incremented on each entry to updateResource.
     */
    int updateCalls = 0;

    /**
     * Milliseconds spent in the save call of updateResource only, not in its reads.
     */
    long updateTime = 0;

    /**
     * Incremented once per updateResource call, while getResTime adds the time of both the read
     * before editing and the re-read after saving.
     */
    int getResCalls = 0;

    /**
     * Accumulated milliseconds of those repository reads.
     */
    long getResTime = 0;

    /**
     * JVM runtime handle from which printStats reads the heap figures.
     */
    Runtime runtime;

    /**
     * Set while validating registry entries in retrieveRegistryEntries; when true, Policy reads in
     * updateResource and Policy searches in findObjects ask for large-text data so those fields
     * arrive loaded.
     */
    boolean materializePolicy = false;

    /**
     * Counterpart of materializePolicy for PolicyReviewComment reads and searches, set from the
     * PRC field entries.
     */
    boolean materializePRC = false;

    /**
     * Constructor. Initializes OP SDK objects and services, timer variables and
     * code-wide settings.
     * 
     * @param out
     * @param request
     * @throws Exception
     */
    public PublishingHelper(JspWriter out, HttpServletRequest request)
            throws Exception {
        // The constructor already performs repository calls and writes output, so a failure here
        // throws before go() can run.
        runtime = Runtime.getRuntime();

        this.out = out;
        this.request = request;

        // Taken before any service call so the elapsed time in printStats covers the whole
        // request.
        reportStart = System.currentTimeMillis();
        // The tag client is built from the request and is the source of both SDK services below,
        // so it must be created before them.
        reportTagClient = new NotificationReportTagClient(request);
        this.repService = reportTagClient.getRepositoryService();
        this.mdService = reportTagClient.getMetaDataService();

        // To allow debugging, the application can also be called with
        // parameters in-line instead of using the request context OpenPages
        // session
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String appId = request.getParameter("appId");
        if (username != null && password != null && appId != null) {
            OPAppSession opSession = SessionUtil.createSession(username,
                    password, appId, false, false, request);
            os = opSession.getObjectService();
        } else {
            os = HttpContext.getObjectService(request);
        }

        // The fixed set name scopes every later set-based call; its id and hierarchy type are
        // cached here for the whole run.
        resourceSet = repService.getSet("SOX.ProjectDefault");
        resourceSetId = resourceSet.getSetId();

        // Looked up through the set's own hierarchy type, which findObjects later needs for
        // association paths.
        hierType = mdService.getHierarchyType(resourceSet.getHierarchyType());

        // to show the configured report title on screen
        String reportTitle = (request.getParameter("reportTitle") != null ? HtmlEscapers
                .htmlEscaper().escape(request.getParameter("reportTitle"))
                : "");
        // Both request values are HTML-escaped before being placed in the head; a missing
        // parameter becomes an empty string.
        String label = (request.getParameter("label") != null ? HtmlEscapers
                .htmlEscaper().escape(request.getParameter("label")) : "");
        // The head is written first, so every later progress line in this run follows it in the
        // page.
        out.println(reportTagClient.generateReportHead(reportTitle, label));
    }

    /**
     * Main method of the Policy Publishing Engine. It first reads all the
     * necessary configuration/registry entries.
     * 
     * Then it reads all the policies ready to be published and goes through
     * each one publishing different types of objects associatd with the policy.
     * 
     * It queries on ready to be retired policies and goes through each one of
     * those retiring the corrsponding policies.
     * 
     * For each policy, emails go out telling users whether it was a
     * successful publishing/retirement or not.
     * 
     * The published policy is not touched after it is published successfully
     * until post publising at which point certain fields are updated and the
     * object is locked.
     * 
     * The draft policy goes through a number of fields being updated
     * pre-publishing and at certain intervals along the publishing process, the
     * post publishing changes are made and it eventually is locked after
     * post-publishing changes.
     * 
     * @throws Exception
     */
    public void go() throws Exception {
        // printStats writes nothing unless debug is set, so these checkpoints only cost a method
        // call in normal runs.
        printStats("start");

        // All later steps read configuration only from registryEntries, which this fills; when it
        // returns false nothing is published or retired and only the final printStats runs.
        boolean entriesValid = retrieveRegistryEntries();
        printStats("validated registry entries");

        if (entriesValid) {
            out.println("Registry entries valid. Continuing...<br>");

            // Both library roots are resolved once per run through getEntityFullPath, which takes
            // the registry key and builds the entity's full path from its value.
            expiredPolicyRoot = repService.getResource(getEntityFullPath("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library"));
            publishedPolicyRoot = repService.getResource(getEntityFullPath("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library"));            
            
            // to keep track of their respective steps for error email lists:
            // begin publishing
            List<String> publishingTasks = new ArrayList<String>();
            // The lists are ordered: publishPolicy, publish and cleanUpDraft append entries by
            // index as each step finishes, and the error path uses the position of the last
            // appended entry to name the tasks that were not reached.
            publishingTasks.add("Started Processing");
            publishingTasks.add("Update Draft Policy - Pre-Publish");
            publishingTasks.add("Move Published Policy to Expired Library");
            publishingTasks.add("Update Expired Policy - Post-Expiration");
            publishingTasks.add("Copy Draft Policy To Published Library");
            publishingTasks.add("Remove Extra Objects in Published Library");
            publishingTasks.add("Clean Up Draft Policy");
            publishingTasks.add("Update Draft Policy - Post-Publish");
            publishingTasks.add("Update Published Policy - Post-Publish");
            publishingTasks.add("Lock Draft Policy");

            // begin retiring
            List<String> retiringTasks = new ArrayList<String>();
            // Same scheme for retirement: retirePolicy appends entries of this list by index as
            // its steps finish.
            retiringTasks.add("Started Processing");
            retiringTasks.add("Update Published Policy - Pre-Retirement");
            retiringTasks.add("Move Draft Policy to Expired Library");
            retiringTasks.add("Move Published Policy to Expired Library");
            retiringTasks.add("Update Expired Policy - Post-Expiration");
            retiringTasks.add("Delete Published Policy");
            retiringTasks.add("Delete Draft Policy");

            // query for all the policies that are ready to publish
            List<Resource> matchingPolicies = findPoliciesToPublish();

            // The candidate list is fetched once before the loop, so a policy that becomes ready
            // during the run waits for the next run.
            out.println("total policies to publish: "
                    + matchingPolicies.size() + "<br>");

            printStats("retrieved policies to be published");
            
            if (matchingPolicies.size() == 0) {
                out.println("No policies found to publish.<br>");
            }

            // One-based counter used only in the printStats labels.
            int l = 0;
            for (Resource res : matchingPolicies) {
                // clear the locked objects list for each policy
                lockedObjects = new ArrayList<ResourceId>();

                // lockedObjects was reset just above, so lock() at the end of publishPolicy
                // relocks only what this policy's processing unlocked.
                out.println("Publishing: "
                        + HtmlEscapers.htmlEscaper().escape(res.getFullPath()) + "<br>");
                l++;

                // Starts empty and receives "Started Processing" as the first statement in the
                // try, so the error path always finds at least one entry.
                List<String> actionsTaken = new ArrayList<String>();

                // Message arguments: on success only the common name; on failure the
                // completed-task list and the remaining-task list are appended after it.
                ArrayList<String> bodyParameters = new ArrayList<String>();
                bodyParameters.add(getCommonPolicyName(res));
                try {
                    actionsTaken.add(publishingTasks.get(0));
                    // Exceptions from publishPolicy go to the catch below, which handles this
                    // policy only; the loop then continues with the next one and nothing already
                    // changed is rolled back.
                    publishPolicy(res, publishingTasks, actionsTaken);

                    // Recipients come from the fields named in the success email list entry, read
                    // off this policy and its review comments; a blank entry leaves the list empty
                    // and no mail is sent.
                    List<String> usersToEmail = getUsersToEmail("/OpenPages/Solutions/PCM/Publishing Policy/Published Successfully Email List", res);
                    // The subject is passed as an I18N key to the tag client, while the body text
                    // is resolved here from its key with this request.
                    sendEmails("pcm.publishing.email.subject.published.successful",
                            I18NClient.getApplicationText("pcm.publishing.email.body.published.successful", request),
                            bodyParameters, usersToEmail);

                    printStats("done emailing #" + l);
                } catch (Exception e) {
                    // Each later recovery action sits in its own try, so a failure while recording
                    // the error does not stop the error email or the next policy.
                    e.printStackTrace(new PrintWriter(out));
                    // in case of an error while publishing, the objects are
                    // left as they are. The user will need to fix the objects
                    // and edit them to trigger the processing again.
                    // mark the status as "Errors" on the draft policy
                    try {
                        ResourceOptions ro = new ResourceOptions();
                        if (materializePolicy) {
                            ro.setRetrieveLargeTextData(true);
                        }

                        // The Errors variant of the post-publishing changes: the "Update Draft
                        // Policy Fields Errors" entry plus a line appended to the publishing
                        // details field with the error message and the current date.
                        Collection errorChanges = getChangesToApplyOnDraftPostPublishing(res, false);
                        // Goes through updateResource, so the draft is unlocked and recorded in
                        // lockedObjects like any other update.
                        updateResource("Policy", res.getResourceId(), errorChanges);
                    } catch (Exception e2) {
                        e2.printStackTrace(new PrintWriter(out));
                    }

                    try {
                        // The second argument is the completed-task list in List.toString form,
                        // for example [Started Processing, Update Draft Policy - Pre-Publish].
                        bodyParameters.add(actionsTaken.toString());

                        // Worked example: with that list the last entry sits at index 1 of
                        // publishingTasks, so subList(2, 10) supplies the eight tasks from "Move
                        // Published Policy to Expired Library" to "Lock Draft Policy" as the third
                        // argument.
                        String lastTaskAccomplished = actionsTaken.get(actionsTaken.size() - 1);
                        bodyParameters.add(publishingTasks.subList(
                                publishingTasks.indexOf(lastTaskAccomplished) + 1, publishingTasks.size()).toString());

                        // send un-successful emails
                        List<String> usersToEmail = getUsersToEmail("/OpenPages/Solutions/PCM/Publishing Policy/Completed with Errors Email List", res);
                        sendEmails("pcm.publishing.email.subject.published.errors",
                                I18NClient.getApplicationText("pcm.publishing.email.body.published.errors", request),
                                bodyParameters, usersToEmail);
                    } catch (Exception e2) {
                        e2.printStackTrace(new PrintWriter(out));
                    }
                }
                printStats("done publishing #" + l);

                // Two line breaks separate this policy's output from the next one's.
                out.println("<br><br>");
                out.flush();

                // Requests garbage collection after each policy; the JVM may treat the call only
                // as a hint.
                System.gc();
            }
            printStats("done publishing");

            // Retirement runs only after every publish attempt has finished, against a fresh query
            // of the draft library.
            matchingPolicies = findPoliciesToRetire();

            if (matchingPolicies.size() == 0) {
                out.println("No policies found to retire.<br>");
            }

            printStats("retrieved policies to retire");
            out.println("Retiring " + matchingPolicies.size() + " policies.<br>");

            // One-based counter used only in the printStats labels of the retirement loop.
            int k = 0;
            for (Resource res : matchingPolicies) {
                // Reset per policy as in the publishing loop; retirePolicy deletes the drafts it
                // unlocks and does not call lock().
                lockedObjects = new ArrayList<ResourceId>();

                k++;

                out.println("Retiring: "
                        + HtmlEscapers.htmlEscaper().escape(res.getFullPath()) + "<br>");
                List<String> actionsTaken = new ArrayList<String>();

                // Recipients are collected before retirePolicy runs, because retirePolicy deletes
                // the draft policy whose path and fields getUsersToEmail reads.
                List<String> usersToEmail = getUsersToEmail("/OpenPages/Solutions/PCM/Publishing Policy/Retired Email List", res);
                try {
                    actionsTaken.add(retiringTasks.get(0));
                    retirePolicy(res, retiringTasks, actionsTaken);

                    // The success email carries only the common name as a body argument.
                    ArrayList<String> bodyParameters = new ArrayList<String>();
                    bodyParameters.add(getCommonPolicyName(res));
                    sendEmails("pcm.publishing.email.subject.retired.successful",
                            I18NClient.getApplicationText("pcm.publishing.email.body.retired.successful", request),
                            bodyParameters, usersToEmail);
                    printStats("done emailing #" + k);

                } catch (Exception e) {
                    // The retirement error path mirrors the publishing one, with its own recovery
                    // steps each in a separate try.
                    e.printStackTrace(new PrintWriter(out));
                    // mark the status as "Errors" on the draft policy - so
                    // basically just with the errors values

                    try {
                        ResourceOptions ro = new ResourceOptions();
                        if (materializePolicy) {
                            ro.setRetrieveLargeTextData(true);
                        }

                        // The same error updates as for publishing are aimed at the draft, which
                        // retirePolicy may already have deleted; any failure here is printed and
                        // the email is still attempted.
                        Collection errorChanges = getChangesToApplyOnDraftPostPublishing(res, false);
                        updateResource("Policy", res.getResourceId(), errorChanges);
                    } catch (Exception e2) {
                        e2.printStackTrace(new PrintWriter(out));
                    }

                    try {
                        // send the unsuccessful retirement emails
                        ArrayList<String> bodyParameters = new ArrayList<String>();
                        bodyParameters.add(getCommonPolicyName(res));
                        bodyParameters.add(actionsTaken.toString());

                        // Same remaining-task calculation against retiringTasks; if only "Started
                        // Processing" was recorded, subList(1, 7) lists all six retirement steps.
                        String lastTaskAccomplished = actionsTaken.get(actionsTaken.size() - 1);
                        bodyParameters.add(retiringTasks.subList(
                                retiringTasks.indexOf(lastTaskAccomplished) + 1, retiringTasks.size()).toString());

                        sendEmails("pcm.publishing.email.subject.retired.errors",
                                I18NClient.getApplicationText("pcm.publishing.email.body.retired.errors", request),
                                bodyParameters, usersToEmail);
                    } catch (Exception e2) {
                        e2.printStackTrace(new PrintWriter(out));
                    }
                }
                printStats("Retired policy " + k);

                out.println("<br><br>");
                out.flush();

                System.gc();
            }
        }
        // Runs whether or not the registry entries were valid.
        printStats("done with everything");
    }

    /**
     * Prints the various stats/diagnostic information of the code.
     * 
     * @param currentStatus
     * @throws Exception
     */
    public void printStats(String currentStatus) throws Exception {
        // Output appears only when debug is true; all figures are running totals since the
        // constructor.
        if (debug) {
            out.println("<br>current status: " + currentStatus + "<br>");

            out.println("find res calls: " + findResCalls + "<br>");
            out.println("find res time: " + findResTime + "<br>");

            out.println("getNodes calls: " + getNodesCalls + "<br>");
            out.println("getNodes time: " + getNodesTime + "<br>");

            out.println("copy calls: " + copyCalls + "<br>");
            out.println("copy time: " + copyTime + "<br>");

            out.println("update calls: " + updateCalls + "<br>");
            out.println("update time: " + updateTime + "<br>");

            out.println("get res with LS calls: " + getResCalls + "<br>");
            out.println("getRes with LS time: " + getResTime + "<br>");

            // Print used memory
            out.println("##### Heap utilization statistics [MB] #####");
            // Used memory is total heap minus free heap, divided by mb like the other heap
            // figures.
            out.println("Used Memory:"
                    + (runtime.totalMemory() - runtime.freeMemory()) / mb);

            // Print free memory
            out.println("Free Memory:" + runtime.freeMemory() / mb);

            // Print total available memory
            out.println("Total Memory:" + runtime.totalMemory() / mb);

            // Print Maximum available memory
            out.println("Max Memory:" + runtime.maxMemory() / mb);

            // Elapsed milliseconds since reportStart was taken in the constructor.
            out.println("<br> time elapsed: "
                    + (System.currentTimeMillis() - reportStart) + " <br>");
        }
    }

    /**
     * Fetches the common name/display name from the object using the common
     * name/display name field configured in the registry entry.
     * 
     * @param draftResource
     * @return
     */
    public String getCommonPolicyName(Resource draftResource) {
        // Worked example: with the Common Name Field entry "Grp.Title", a Title value "POL-7" and
        // the description "Travel rules", the result is "POL-7 - Travel rules"; with no
        // description it is "POL-7", and with no Title value " - Travel rules". The entry is split
        // at its first dot into bundle and field.
        String commonName = "";
        try {
            String commonNameField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Common Name Field");
            Property commonNameProp = draftResource.getProperty(commonNameField.substring(0, commonNameField.indexOf(".")), commonNameField.substring(commonNameField.indexOf(".") + 1));
            if (commonNameProp != null && commonNameProp.getValue() != null) {
                commonName = (String) commonNameProp.getValue();
            }

            if (draftResource.getDescription() != null) {
                commonName += " - " + draftResource.getDescription();
            }
        } catch (Exception e) {

        }
        // Any exception, such as an entry without a dot or a non-string value, is swallowed and
        // the partly built name, possibly empty, is returned, so the email paths never fail on the
        // name.
        return commonName;
    }

    /**
     * sends email with the following:
     * 
     * @param subjectKey
     *            - subject to use from I18N
     * @param body
     *            - the email body that is used as is
     * @param bodyParameters
     *            - any parameters used in the body text
     * @param usersToEmail
     *            - list of users who must be emailed. Each user gets a
     *            separate email
     */
    public void sendEmails(String subjectKey, String body,
            ArrayList<String> bodyParameters, List<String> usersToEmail) {
        // One sendNotification call per recipient, each with the mail server and sender from the
        // common email entries; an exception is printed and ends the loop, so later recipients in
        // the list get no mail. An empty list sends nothing.
        try {
            for (String userName : usersToEmail) {
                reportTagClient.sendNotification(
                        registryEntries.get("/OpenPages/Applications/Common/Email/Mail Server"),
                        registryEntries.get("/OpenPages/Applications/Common/Email/Mail From Name"),
                        registryEntries.get("/OpenPages/Applications/Common/Email/Mail From Address"),
                        userName, subjectKey, body, bodyParameters);
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(out));
        }
    }

    /**
     * Retrieves the list of users who need to be emailed either from the object
     * or from the PolicyReviewComment objects associated with the object in
     * progress.
     * 
     * @param toUsersRegEntry
     *            - the registry entry which has the array of fields which are
     *            used to find the users to email. This could include fields
     *            from the policy and/or the PRC.
     * @param draftResource
     *            - used with the toUsersRegEntry if one of the fields must be
     *            pulled off the object itself.
     * @return
     */
    public List<String> getUsersToEmail(String toUsersRegEntry,
            Resource draftResource) {
        // Any failure below is caught and printed and whatever was collected so far is returned,
        // so callers always get a list, possibly empty.
        List<String> usersToEmail = new ArrayList<String>();
        try {
            // Get all the PolicyReviewComment objects associated to the policy

            List<Resource> prcs = findObjects(null, "PolicyReviewComment",
                    null, draftResource.getFullPath(), 1, false, true, true,
                    999999999, true);

            // The entry is a "|"-separated list of Type.Group.Field specs; the type ends at the
            // first dot and the field starts after the last, so the group may itself contain dots.
            // Example: "Policy.Owner Info.Owner" gives type "Policy", group "Owner Info", field
            // "Owner".
            List<String> toUserFields = Arrays.asList(registryEntries.get(
                    toUsersRegEntry).split("\\|"));
            for (String toUserField : toUserFields) {
                String objectType = toUserField.substring(0,
                        toUserField.indexOf("."));
                String fieldGroup = toUserField.substring(
                        toUserField.indexOf(".") + 1,
                        toUserField.lastIndexOf("."));
                String fieldName = toUserField.substring(toUserField.lastIndexOf(".") + 1);

                // A "Policy" spec reads the field off the draft itself; any other type prefix
                // reads it off every review comment found above, so one spec can add one user per
                // comment.
                if ("Policy".equals(objectType)) {
                    String userName = "";

                    Property toUser = draftResource.getProperty(fieldGroup, fieldName);
                    if (toUser != null && toUser.getValue() != null) {
                        userName = (String) toUser.getValue();
                    }

                    // Only values accepted by StringUtil.isGood are added, and names are added in
                    // the order found.
                    if (StringUtil.isGood(userName)) {
                        usersToEmail.add(userName);
                    }
                } else {
                    for (Resource prc : prcs) {
                        String userName = "";

                        Property toUser = prc.getProperty(fieldGroup,
                                fieldName);
                        if (toUser != null && toUser.getValue() != null) {
                            userName = (String) toUser.getValue();
                        }

                        if (StringUtil.isGood(userName)) {
                            usersToEmail.add(userName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(out));
        }

        return usersToEmail;
    }

    /**
     * Determines the appoach for this policy - hyrid, conventional or
     * docucentric. Selects the appropriate configuration based on the
     * approach.
     * 
     * @param draftResource
     * @param opSession
     * @return
     * @throws Exception
     */
    public String determineApproach(Resource draftResource,
            OpenpagesSession opSession) throws Exception {
        // determine if this is a Conventional, Hybrid or docucentric policy
        PolicyRegistryUtil.Approach approach = PolicyRegistryUtil.getApproach(draftResource, opSession);

        // Any approach value other than HYBRID or DOCUCENTRIC, null included, maps to
        // "-Conventional". This local shadows the field of the same name; callers store the
        // returned value in the field themselves.
        String regEntrySuffix = "";
        if (approach == PolicyRegistryUtil.Approach.HYBRID) {
            regEntrySuffix = "-Hybrid";
        } else if (approach == PolicyRegistryUtil.Approach.DOCUCENTRIC) {
            regEntrySuffix = "-Docucentric";
        } else {
            regEntrySuffix = "-Conventional";
        }

        return regEntrySuffix;
    }

    /**
     * Retires the draft policy into the details described in the configuration.
     * 
     * @param draftResource
     * @param retiringTasks
     * @param actionsTaken
     * @throws Exception
     */
    public void retirePolicy(Resource draftResource,
            List<String> retiringTasks, List<String> actionsTaken)
            throws Exception {
        // The published counterpart is found by the draft's name among direct children of the
        // published library; null means there is no published copy, and then only the draft is
        // deleted.
        Resource currentlyPublishedPolicy = findMatchingPublishedPolicy(draftResource.getName());

        // Must run before every suffixed registry lookup here and in expire.
        regEntrySuffix = determineApproach(draftResource, HttpContext.getOpenpagesSession(request));

        // Stays null unless a published copy existed, which decides whether the final
        // expired-policy update runs.
        Resource expiredPolicy = null;

        // get the cascade delete list
        List<ContentTypeSummary> cascadeDeleteObjectTypes = ApplicationUtils.getCascadeDeleteObjects(mdService);
        // Null summaries and summaries without an id are skipped when building the id list given
        // to deleteAssociatedResource.
        ArrayList<ContentTypeId> cascadeDeleteObjectTypeIds = new ArrayList<ContentTypeId>(
                cascadeDeleteObjectTypes.size());
        for (ContentTypeSummary type : cascadeDeleteObjectTypes) {
            if (type != null && type.getContentTypeId() != null) {
                cascadeDeleteObjectTypeIds.add(type.getContentTypeId());
            }
        }

        // add policy/draft policy to the cascade delete list
        if (!cascadeDeleteObjectTypeIds.contains(draftResource.getContentTypeId())) {
            // The draft's own content type is added once if the platform's cascade list lacks it,
            // so the policy type is in the list passed to both delete calls.
            cascadeDeleteObjectTypeIds.add(draftResource.getContentTypeId());
        }


        // Deletions use the default set from ApplicationUtils, while lookups and copies elsewhere
        // use resourceSetId from the "SOX.ProjectDefault" set.
        SetId defaultSetId = ApplicationUtils.getDefaultResourceSet(repService).getSetId();


        if (currentlyPublishedPolicy != null) {
            out.println("Currently published policy: "
                    + HtmlEscapers.htmlEscaper().escape(currentlyPublishedPolicy.getFullPath()) + "<br>");

            // step 1: update the published one with the following fields for
            // the pre-retirement:
            Collection prePublishChanges = getChangesToApplyPreRetiring();
            // Pre-retirement fields come from the approach's "Update Retired Published Policy
            // Fields" entry; the re-fetched resource replaces the local reference so later reads
            // see the new values.
            currentlyPublishedPolicy = updateResource("Policy", currentlyPublishedPolicy.getResourceId(), prePublishChanges);

            actionsTaken.add(retiringTasks.get(1));

            // step 2: find the parent of the currently published
            NodeListOptions nlo = new NodeListOptions();
            // A bottom-up node list one level deep is enough to read the primary parent of the
            // published policy.
            nlo.setBottomUp();

            long start = System.currentTimeMillis();
            getNodesCalls++;
            ResourceNode publishedPolicyNode = repService.getNodes(resourceSetId, currentlyPublishedPolicy.getResourceId(), 1, nlo);
            long time2 = System.currentTimeMillis() - start;
            getNodesTime += time2;
            // This parent is where the published policy sits in the published library; expire maps
            // it to the matching place in the expired library.
            ResourceId policyPrimaryParentId = publishedPolicyNode.getPrimaryParent(false);

            // find out the currently published version number
            String policyVersionField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field"
                    + regEntrySuffix);
            // The version field entry is "Bundle.Field", split at its first dot; String.valueOf
            // turns a null value into "null", while a missing property makes getValue throw. The
            // text becomes the version suffix in the expired copies' names.
            String versionNumber = String.valueOf((Object) currentlyPublishedPolicy.getProperty(policyVersionField.substring(0, policyVersionField.indexOf(".")), policyVersionField.substring(policyVersionField.indexOf(".") + 1)).getValue());

            // step 3: move the draft policy over to the expired library
            expiredPolicy = expire(versionNumber, draftResource, draftResource, repService.getResource(policyPrimaryParentId));

            // Each completed step appends the next entry of retiringTasks by index, which the
            // failure email in go() uses to list what remains.
            actionsTaken.add(retiringTasks.get(2));

            // copy the retired published policy over to the expired library
            expiredPolicy = expire(versionNumber, draftResource, publishedPolicyNode.getResource(), repService.getResource(policyPrimaryParentId));

            actionsTaken.add(retiringTasks.get(3));

            // step 4: delete the published policy
            repService.deleteAssociatedResource(defaultSetId, currentlyPublishedPolicy.getResourceId(), cascadeDeleteObjectTypeIds);
            actionsTaken.add(retiringTasks.get(4));
        }

        // step 5: delete the draft policy and all the associated stuff as well
        unlock(draftResource.getResourceId());

        // The draft is unlocked and then deleted with the cascade list whether or not a published
        // copy existed, so a never-published draft is simply removed.
        repService.deleteAssociatedResource(defaultSetId,
                draftResource.getResourceId(), cascadeDeleteObjectTypeIds);

        actionsTaken.add(retiringTasks.get(5));

        // step 6: if an expired policy was created, update its fields and
        // add the retirement details
        if (expiredPolicy != null) {
            // Only the successful variant is used here; it overwrites the details field with the
            // retirement message and date instead of appending as the draft updates do.
            Collection expirationChanges = getChangesToApplyPostRetiring(true);
            expiredPolicy = updateResource("Policy",
                    expiredPolicy.getResourceId(), expirationChanges);

            actionsTaken.add(retiringTasks.get(6));
        }
    }

    /**
     * Unlocks the tree with the resource being passed in as the root
     * resource.
     * 
     * @param currentObject
     * @throws Exception
     */
    public void unlock(ResourceId currentObject) throws Exception {
        // Stays null only on the early return below.
        ArrayList<ResourceLock> lockList = null;

        try {
            lockList = repService.getLocks(currentObject);
        } catch (Exception e) {
            // If the locks cannot be read, the object is treated as unlocked and nothing is
            // recorded for relocking.
            return;
        }

        for (ResourceLock resourceLock : lockList) {
            // Inherited locks come from an ancestor and are left alone; each own lock is released
            // with unlockTree, and the id is recorded once per released lock, so an object with
            // two own locks appears twice in lockedObjects.
            if (!resourceLock.getIsInherited()) {
                repService.unlockTree(resourceSetId, resourceLock.getLockId());

                // while unlocking, save the locked resources so they can be
                // relocked
                lockedObjects.add(currentObject);
            }
        }
    }

    /**
     * relocks all the tptally unlocked objects. This does not make any
     * distinction about any objects that were previously locked. This assumes
     * that if they were previously locked, they were not added to the list in
     * the first place.
     * 
     * @throws Exception
     */
    public void lock() throws Exception {
        // Every id unlocked since the list was last reset is revisited; an id listed twice is
        // relocked only once, because the second pass already finds the new lock.
        for (ResourceId resId : lockedObjects) {
            ArrayList lockList = null;
            try {
                lockList = repService.getLocks(resId);
            } catch (Exception e) {
                // An object whose locks cannot be read is skipped without relocking.
                continue;
            }

            // Only objects with no lock at all are relocked; one that carries any lock by now is
            // left as it is.
            if (lockList == null || lockList.size() == 0) {
                Date date = null;
                ResourceLock resourceLock = new ResourceLock(new Integer(2),
                        resId, new Boolean(false), new Boolean(false), date);

                // A failure to relock is ignored and the loop carries on with the next id.
                try {
                    repService.lockTree(resourceSetId, resourceLock, null);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Handles the publishing for each policy. Finds the currently published and
     * performs a series of updates and expirations.
     * 
     * @param draftResource
     * @param publishingTasks
     * @param actionsTaken
     * @throws Exception
     */
    public void publishPolicy(Resource draftResource,
            List<String> publishingTasks, List<String> actionsTaken)
            throws Exception {
        // Looked up before the draft is changed, by the draft's name as a direct child of the
        // published library; null means first publication.
        Resource currentlyPublishedPolicy = findMatchingPublishedPolicy(draftResource.getName());

        // Sets the shared suffix; every suffixed lookup for this policy depends on it.
        regEntrySuffix = determineApproach(draftResource, HttpContext.getOpenpagesSession(request));

        out.println("Currently published: "
                + (currentlyPublishedPolicy == null ? "none"
                        : HtmlEscapers.htmlEscaper().escape(currentlyPublishedPolicy.getFullPath())) + "<br>");

        // step 1: update the draft policy with the pre-publish updates

        Collection prePublishChanges = getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish"
                + regEntrySuffix);
        // The configured pre-publish fields are saved first; the returned re-fetched draft is then
        // used to build the computed changes, so those see the first round's values.
        draftResource = updateResource("Policy", draftResource.getResourceId(),
                prePublishChanges);

        // Builds the next-review date, the details text and the version change; the version check
        // inside may throw when the draft is behind the published copy, which stops publishing
        // before anything is copied.
        prePublishChanges = getChangesToApplyPrePublishing(draftResource,
                currentlyPublishedPolicy);
        draftResource = updateResource("Policy", draftResource.getResourceId(),
                prePublishChanges);

        actionsTaken.add(publishingTasks.get(1));

        // step 2: if PUBLISHED version exists, get its parent and update the
        // details to be moved
        // over appropriately.

        ResourceId policyPrimaryParentId = null;
        // policyPrimaryParentId is where the new published copy goes: the existing published
        // policy's parent when there is one, otherwise the published-library entity that mirrors
        // the draft's parent.
        if (currentlyPublishedPolicy != null) {
            NodeListOptions nlo = new NodeListOptions();
            nlo.setBottomUp();

            getNodesCalls++;
            long start = System.currentTimeMillis();
            ResourceNode publishedPolicyNode = repService.getNodes(resourceSetId, currentlyPublishedPolicy.getResourceId(), 1, nlo);
            long time2 = System.currentTimeMillis() - start;
            getNodesTime += time2;

            policyPrimaryParentId = publishedPolicyNode.getPrimaryParent(false);
        } else {
            // since there is no currently published policy, just find the
            // published policy library
            // under which thed published would be created.

            NodeListOptions nlo = new NodeListOptions();
            nlo.setBottomUp();

            getNodesCalls++;
            long start = System.currentTimeMillis();
            ResourceNode draftPolicyNode = repService.getNodes(resourceSetId, draftResource.getResourceId(), 1, nlo);
            long time2 = System.currentTimeMillis() - start;
            getNodesTime += time2;

            // The draft's primary parent is fetched in full and mapped to its counterpart in the
            // published library, falling back to the library root.
            policyPrimaryParentId = findPublishedLibraryParent(repService.getResource(draftPolicyNode.getPrimaryParent(false))).getResourceId();
        }

        // step 3: move the currently published policy over to the expired
        // library
        if (currentlyPublishedPolicy != null) {
            // find out the currently published version number
            String policyVersionField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field"
                    + regEntrySuffix);
            // Version of the outgoing published copy, read before it is expired; it becomes the
            // suffix in the expired copies' names.
            String versionNumber = String.valueOf((Object) currentlyPublishedPolicy.getProperty(policyVersionField.substring(0, policyVersionField.indexOf(".")), policyVersionField.substring(policyVersionField.indexOf(".") + 1)).getValue());

            // The old published tree is copied into the expired library next to the mirrored
            // parent; the published copy itself stays where it is.
            Resource expiredPolicy = expire(versionNumber, draftResource,
                    currentlyPublishedPolicy, repService.getResourceSummary(policyPrimaryParentId));
            actionsTaken.add(publishingTasks.get(2));

            // update the expired policy with the configured fields
            Collection expirationChanges = getChangesToApplyPostExpiration();
            // Expired-copy fields come from the approach's "Update Expired Policy Fields" entry.
            expiredPolicy = updateResource("Policy",
                    expiredPolicy.getResourceId(), expirationChanges);

            actionsTaken.add(publishingTasks.get(3));
        }

        // step 4: finally move the draft policy along with some associated
        // objects over to the PUBLISHED library
        Resource newlyPublishedResource = publish(draftResource,
                repService.getResourceSummary(policyPrimaryParentId),
                publishingTasks, actionsTaken);

        // clean up the draft policy based on the configuration
        cleanUpDraft(draftResource, newlyPublishedResource, publishingTasks,
                actionsTaken);

        // step 5: Update the draft policy with details since publishing was
        // successful
        Collection postPublishChanges = getChangesToApplyOnDraftPostPublishing(
                draftResource, true);
        // Success updates go to the draft first, and the list is then rebuilt from the published
        // copy, because the appended details text is based on each resource's own current value.
        draftResource = updateResource("Policy", draftResource.getResourceId(),
                postPublishChanges);

        actionsTaken.add(publishingTasks.get(7));

        // also, update the published one with the same post-publish fields
        postPublishChanges = getChangesToApplyOnDraftPostPublishing(
                newlyPublishedResource, true);
        updateResource("Policy", newlyPublishedResource.getResourceId(),
                postPublishChanges);

        actionsTaken.add(publishingTasks.get(8));

        // Relocks everything recorded since the list was reset for this policy, including objects
        // unlocked by updateResource and addAssociations.
        lock();

        actionsTaken.add(publishingTasks.get(9));
    }

    /**
     * Cleans up the draft policy based on the configuration. This can only do
     * some basic clean up. More complex scenarios will need the processing
     * logic custom written in.
     * 
     * @param draftResource
     * @param publishedResource
     * @param publishingTasks
     * @param actionsTaken
     * @throws Exception
     */
    public void cleanUpDraft(Resource draftResource, Resource publishedResource,
            List<String> publishingTasks, List<String> actionsTaken)
            throws Exception {
        // what to do with PRCs
        String whatToDoPRCs = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Clear PRCs"
                + regEntrySuffix);
        // The approach's Clear PRCs entry chooses the mode, compared ignoring case: DELETE removes
        // the matching review comments, CLEAR resets their fields, and any other value, blank
        // included, leaves them alone.
        if ("DELETE".equalsIgnoreCase(whatToDoPRCs)) {
            // The approach's "PRC Types to Delete" entry is applied as equality conditions on
            // review comments anywhere under the draft, searched with andOrOr 2.
            List<Resource> prcsToDelete = findObjects(
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete"
                            + regEntrySuffix, "PolicyReviewComment", null,
                    draftResource.getFullPath(), 2, false, true, true,
                    999999999, true);

            for (Resource prc : prcsToDelete) {
                // Each comment is unlocked before it is deleted.
                unlock(prc.getResourceId());
                repService.deleteResource(prc.getResourceId());
            }
        } else if ("CLEAR".equalsIgnoreCase(whatToDoPRCs)) {
            List<Resource> prcsToReset = findObjects(
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear"
                            + regEntrySuffix, "PolicyReviewComment", null,
                    draftResource.getFullPath(), 2, false, true, true,
                    999999999, true);

            // Comments to reset are found with the approach's "PRC Types to Clear" conditions in
            // the same way.
            for (Resource prc : prcsToReset) {
                // reset and clear the configured fields on the PRC
                Collection expirationChanges = getChangesToApplyToDraftPRCs();
                updateResource("PolicyReviewComment", prc.getResourceId(),
                        expirationChanges);
            }
        }

        // Index 6 is recorded even when neither mode applied.
        actionsTaken.add(publishingTasks.get(6));
    }

    /**
     * Performs the actual copy of the draft to the specified location.
     * 
     * @param draftResource
     * @param policyPrimaryParent
     * @param publishingTasks
     * @param actionsTaken
     * @return
     * @throws Exception
     */
    public Resource publish(Resource draftResource,
            ResourceSummary policyPrimaryParent, List<String> publishingTasks,
            List<String> actionsTaken) throws Exception {
        // step 1: move the the policy over, along with some related objects

        // start by finding the object types to copy over to the PUBLISHED
        List<String> contentTypesToCopy = Arrays.asList(registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published"
                        + regEntrySuffix).split("\\|"));
        // Only the content types named in the approach's "Object Types to Copy to Published" entry
        // are included, so the node tree holds the draft and only descendants of those types.
        NodeListOptions nlo = new NodeListOptions();
        nlo.setTopDown();

        for (String contentTypeName : contentTypesToCopy) {
            nlo.includeContentType(mdService.getContentTypeId(contentTypeName));
        }

        long start = System.currentTimeMillis();
        getNodesCalls++;
        // Full-depth top-down node tree of the draft, which copyAssociatedResourceToPublished
        // walks recursively.
        ResourceNode draftPolicyNode = repService.getNodes(resourceSetId, draftResource.getResourceId(), nlo);
        long time2 = System.currentTimeMillis() - start;
        getNodesTime += time2;

        // store the current associations before the copy/copyassociatedresource
        // operation breaks the
        // relationships.
        ArrayList<ResourceId> parentObjects = getAssociations(draftResource,
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published"
                        + regEntrySuffix, false);
        // Child associations are gathered top-down and parent associations bottom-up, each from
        // its own per-approach entry.
        ArrayList<ResourceId> childObjects = getAssociations(draftResource,
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published"
                        + regEntrySuffix, true);

        // The draft tree is copied under the target parent keeping the draft's name, which is what
        // lets the new copy be found by that name in the published library right after.
        copyAssociatedResourceToPublished(draftPolicyNode, policyPrimaryParent);
        Resource newlyPublishedResource = findMatchingPublishedPolicy(draftResource.getName());

        actionsTaken.add(publishingTasks.get(4));

        // after the actual move, restore the old associations.
        addAssociations(newlyPublishedResource, parentObjects, childObjects);

        // step 2: now remove all related objects in the newly PUBLISHED that
        // aren't present in the DRAFT
        // (this is to cover for the fact that there could be some objects in
        // PUBLISHED which need to be removed now since this is matching the
        // DRAFT version)

        NodeListOptions nlo2 = new NodeListOptions();
        // Only primary associations are walked when looking for extras, so objects reached only
        // through secondary links are not candidates for deletion.
        nlo2.setTopDown();
        nlo2.setIncludePrimaryOnly(true);

        start = System.currentTimeMillis();
        getNodesCalls++;
        ResourceNode publishedNode = repService.getNodes(resourceSetId,
                newlyPublishedResource.getResourceId(), nlo2);
        time2 = System.currentTimeMillis() - start;
        getNodesTime += time2;

        // find all objects in the newly PUBLISHED copy and check to see if they
        // exist on the DRAFT side;
        // if not, delete them. Do it recursively.

        deleteExtraPolicyChildrenInPublished(draftResource.getFullPath(),
                publishedNode);

        actionsTaken.add(publishingTasks.get(5));

        // step 3: update some fields on the PUBLISHED
        Collection postPublishChanges = getChangesToApplyPostPublishing();
        // Published-copy fields from the approach's "Update Published Policy Fields" entry; the
        // re-fetched resource is returned to publishPolicy, which stamps it again after the draft.
        newlyPublishedResource = updateResource("Policy",
                newlyPublishedResource.getResourceId(), postPublishChanges);

        return newlyPublishedResource;
    }

    /**
     * restores the associations of the published/expired resources to replicate
     * the DRAFT.
     * 
     * @param policy
     * @param parentObjects
     * @param childObjects
     * @throws Exception
     */
    public void addAssociations(Resource policy,
            List<ResourceId> parentObjects, List<ResourceId> childObjects)
            throws Exception {
        // The policy is unlocked first and recorded in lockedObjects so a later lock() can relock
        // it.
        unlock(policy.getResourceId());

        // Each association is added in its own call and try, so an id that cannot be linked is
        // skipped silently without blocking the rest; empty lists add nothing.
        for (ResourceId parentObject : parentObjects) {
            ArrayList<ResourceId> subList = new ArrayList<ResourceId>();
            subList.add(parentObject);
            try {
                // Parent ids are passed before the policy id here, and child ids after it in the
                // second loop.
                repService.addAssociationsToSet(resourceSetId, subList,
                        policy.getResourceId());
            } catch (Exception e) {
            }
        }

        for (ResourceId childObject : childObjects) {
            ArrayList<ResourceId> subList = new ArrayList<ResourceId>();
            subList.add(childObject);
            try {
                repService.addAssociationsToSet(resourceSetId,
                        policy.getResourceId(), subList);
            } catch (Exception e) {
            }
        }
    }

    /**
     * reads the pre-determined registry entry to find out how to associate the
     * various objects of the policy to other objects. Searches for the objects
     * and returns the list.
     * 
     * @param policy
     * @param regEntry
     * @param topDown
     * @return
     * @throws Exception
     */
    public ArrayList<ResourceId> getAssociations(Resource policy,
            String regEntry, boolean topDown) throws Exception {
        // Worked example: an entry "TypeA|TypeB" runs two searches, each for objects of that type
        // directly associated one level from the policy's path, with primaryOnly false so
        // secondary links are included; tokens failing StringUtil.isGood are skipped.
        ArrayList<ResourceId> associatedObjects = new ArrayList<ResourceId>();

        List<String> associatedTypes = Arrays.asList(registryEntries.get(
                regEntry).split("\\|"));
        for (String associatedType : associatedTypes) {
            if (StringUtil.isGood(associatedType)) {
                List<Resource> associated = findObjects(null, associatedType,
                        null, policy.getFullPath(), 1, true, topDown, true, 1,
                        false);
                // Only ids are kept, since addAssociations needs nothing else.
                for (Resource res : associated) {
                    associatedObjects.add(res.getResourceId());
                }
            }
        }

        return associatedObjects;
    }

    /**
     * Expires the old published policies into the EXPIRED library using the
     * configuration and data passed in.
     * 
     * @param versionNumber
     * @param draftResource
     * @param oldPublishedPolicy
     * @param oldPolicyParent
     * @return
     * @throws Exception
     */
    public Resource expire(String versionNumber, Resource draftResource,
            Resource oldPublishedPolicy, ResourceSummary oldPolicyParent)
            throws Exception {
        // The expired-library parent mirrors the old policy's parent in the published library, or
        // is the expired root when no match exists.
        ResourceSummary expiredLibraryTargetParent = findExpiredLibraryParent(oldPolicyParent);
        out.println("expired library parent object: "
                + HtmlEscapers.htmlEscaper().escape(expiredLibraryTargetParent.getFullPath()));

        // store the current associations before the copy/copyassociatedresource
        // operation breaks the
        // relationships.
        ArrayList<ResourceId> parentObjects = getAssociations(
                oldPublishedPolicy,
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired"
                        + regEntrySuffix, false);
        ArrayList<ResourceId> childObjects = getAssociations(
                oldPublishedPolicy,
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired"
                        + regEntrySuffix, true);

        // copy the current PUBLISHED policy over to the expired library
        List<String> contentTypesToCopy = Arrays.asList(registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired"
                        + regEntrySuffix).split("\\|"));
        // The node tree includes only the content types in the approach's "Object Types to Move to
        // Expired" entry.
        NodeListOptions nlo = new NodeListOptions();
        nlo.setTopDown();

        for (String contentTypeName : contentTypesToCopy) {
            nlo.includeContentType(mdService.getContentTypeId(contentTypeName));
        }

        long start = System.currentTimeMillis();
        getNodesCalls++;
        ResourceNode publishedPolicyNode = repService.getNodes(resourceSetId,
                oldPublishedPolicy.getResourceId(), nlo);
        long time2 = System.currentTimeMillis() - start;
        getNodesTime += time2;

        // Every copied node gets ":" plus the expired label and the version inserted before its
        // extension.
        copyAssociatedResourceToExpired(publishedPolicyNode,
                expiredLibraryTargetParent, versionNumber);
        // The expired policy's path is rebuilt with the same naming: for "Pol.txt", label "X" and
        // version "2.0" the copy is "Pol:X2.0.txt". This lookup relies on the name having a single
        // ".txt" at its end, where replace here and the last-dot logic in
        // copyAssociatedResourceToExpired give the same name.
        String expiredPolicyPath = getChildPath(
                expiredLibraryTargetParent,
                mdService.getContentType(expiredLibraryTargetParent.getContentTypeId()),
                mdService.getContentType(oldPublishedPolicy.getContentTypeId()),
                oldPublishedPolicy.getName().replace(
                        ".txt",
                        ":"
                                + I18NClient.getApplicationText(
                                        "pcm.publishing.expired", request)
                                + versionNumber + ".txt"));
        Resource expiredPolicy = repService.getResource(expiredPolicyPath);
        out.println("Expired policy is: "
                + HtmlEscapers.htmlEscaper().escape(expiredPolicy.getFullPath())
                + "<br>");

        // Restores the saved associations on the new expired copy; the copy is unlocked and
        // recorded in lockedObjects on the way.
        addAssociations(expiredPolicy, parentObjects, childObjects);

        return expiredPolicy;
    }

    /**
     * finds all objects in the newly PUBLISHED copy and check to see if they
     * exist on the DRAFT side; if not, delete them. Done recursively.
     * 
     * @param draftPolicyFullPath
     * @param currentObject
     * @throws Exception
     */
    public void deleteExtraPolicyChildrenInPublished(
            String draftPolicyFullPath, ResourceNode currentObject)
            throws Exception {
        // Post-order: every child is checked before its parent.
        ArrayList<ResourceNode> children = currentObject.getAssociations();
        for (ResourceNode resNode : children) {
            deleteExtraPolicyChildrenInPublished(draftPolicyFullPath, resNode);
        }

        // The policy node itself is never deleted; every other node is kept only if a search under
        // the draft policy's path finds an object of the same content type and name.
        if (!"Policy".equals(reportTagClient.getContentType(currentObject))) {
            // look for an object of the same type and name under the draft
            // policy
            List<Resource> objects = findObjects(null,
                    reportTagClient.getContentType(currentObject),
                    currentObject.getResource().getName(), draftPolicyFullPath,
                    1, false, true, false, 999999999, true);

            if (objects.size() == 0) {
                repService.deleteResource(currentObject.getResource().getResourceId());
            }
        }
    }

    /**
     * Copies the passed in object to the specified location
     * 
     * @param objectToMove
     * @param newTargetParent
     * @throws Exception
     */
    public void copyAssociatedResourceToPublished(ResourceNode objectToMove,
            ResourceSummary newTargetParent) throws Exception {
        // Each call copies one node: the options include only that node's own content type, and
        // the children are copied by the recursive calls below so the filters apply at every
        // level.
        CopyOptions copt = new CopyOptions();
        copt.includeContentType(objectToMove.getResource().getContentTypeId());
        copt.setConflictResolution(1);

        copyCalls++;

        long start = System.currentTimeMillis();
        // The copy keeps the original name, which getChildPath below relies on.
        repService.copyAssociatedResource(resourceSetId, objectToMove.getResource().getResourceId(), newTargetParent.getResourceId(), objectToMove.getResource().getName(), copt);
        long time3 = System.currentTimeMillis() - start;
        copyTime += time3;

        // get the new full path of the child object in the new target parent
        // use the summary instead of the full resource object to save 1 call
        String movedObjectPath = getChildPath(newTargetParent, mdService.getContentType(newTargetParent.getContentTypeId()),
                mdService.getContentType(objectToMove.getResource().getContentTypeId()),
                objectToMove.getResource().getName());
        // The copy's new path is predicted with getChildPath rather than returned by the copy
        // call; its summary becomes the target parent for this node's children.
        ResourceSummary movedObject = repService.getResourceSummary(movedObjectPath);

        // move the children over

        ArrayList<ResourceNode> children = objectToMove.getAssociations();
        for (ResourceNode resNode : children) {
            String contentType = reportTagClient.getContentType(resNode);
            // A review comment is copied only if some "Bundle.Field=Value" entry of the approach's
            // "PRC Types to Copy to Published" equals the comment's property value as a string;
            // the copy call runs once per matching entry.
            if ("PolicyReviewComment".equals(contentType)) // for PRCs, use a
                                                           // list of values
            {
                // Example: "Grp.Type=Final" copies only comments whose Grp.Type value is "Final";
                // each non-empty entry must contain "=".
                List<String> fieldsToFilter = Arrays.asList(registryEntries.get(
                        "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published"
                                + regEntrySuffix).split("\\|"));
                for (String field : fieldsToFilter) {
                    if (StringUtil.isGood(field)) {
                        String bundleAndFieldName = field.substring(0,
                                field.indexOf("="));
                        String value = field.substring(field.indexOf("=") + 1);
                        if (value.equals(ResourceUtil.getPropertyValue(
                                resNode.getResource(), bundleAndFieldName))) {
                            copyAssociatedResourceToPublished(resNode,
                                    movedObject);
                        }
                    }
                }
            } else if ("SOXDocument".equals(contentType)) {
                // Documents are filtered the other way round: the approach's "Document Types Not
                // to Copy to Published" entry becomes a field-to-values map, and a document is
                // copied only when ResourceUtility.compareStringFieldsInMap returns false for it.
                Map<String, ArrayList<String>> fieldsToFilter = getFieldValueMap(
                        registryEntries.get(
                                "/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published"
                                        + regEntrySuffix).split("\\|"));
                // no registry entry is passed; the field/value map is given
                // directly
                if (!ResourceUtility.compareStringFieldsInMap(null,
                        resNode.getResource(), fieldsToFilter, false,
                        HttpContext.getOpenpagesSession(request))) {
                    copyAssociatedResourceToPublished(resNode, movedObject);
                }
            } else {
                // All other content types present in the node tree are copied without a filter.
                copyAssociatedResourceToPublished(resNode, movedObject);
            }
        }
    }

    /**
     * Copies the passed in object to the specified location using the
     * configuration.
     * 
     * @param objectToMove
     * @param newTargetParent
     * @param versionNumber
     * @throws Exception
     */
    public void copyAssociatedResourceToExpired(ResourceNode objectToMove,
            ResourceSummary newTargetParent, String versionNumber)
            throws Exception {
        // Same one-node-per-call scheme as the published copy, except that every node is renamed.
        CopyOptions copt = new CopyOptions();
        copt.includeContentType(objectToMove.getResource().getContentTypeId());
        copt.setConflictResolution(1);

        // set the new name by appending the version number again
        String oldName = objectToMove.getResource().getName();
        // The extension is taken from the last dot, so every name must contain a dot; with version
        // "2.0" and extension ".pdf" the new name ends in "2.0.pdf".
        String extension = oldName.substring(oldName.lastIndexOf("."));

        // newName is the StringUtil.removeExtension result followed by ":", the localized
        // "pcm.publishing.expired" text, the version and the extension.
        String newName = StringUtil.removeExtension(oldName);
        newName = newName
                + ":"
                + I18NClient.getApplicationText("pcm.publishing.expired",
                        request) + versionNumber + extension;

        copyCalls++;

        long start = System.currentTimeMillis();
        repService.copyAssociatedResource(
                resourceSetId,
                objectToMove.getResource().getResourceId(),
                newTargetParent.getResourceId(), newName, copt);
        long time3 = System.currentTimeMillis() - start;
        copyTime += time3;

        // get the new full path of the child object in the new target parent
        // use the summary instead of the full resource object to save 1 call
        String movedObjectPath = getChildPath(
                newTargetParent,
                mdService.getContentType(newTargetParent.getContentTypeId()),
                mdService.getContentType(objectToMove.getResource().getContentTypeId()),
                newName);
        // Children are placed under the renamed copy found at this path.
        ResourceSummary movedObject = repService.getResourceSummary(movedObjectPath);

        // move the children over

        ArrayList<ResourceNode> children = objectToMove.getAssociations();
        for (ResourceNode resNode : children) {
            String contentType = reportTagClient.getContentType(resNode);
            if ("PolicyReviewComment".equals(contentType)) // for PRCs, use a
                                                           // list of values
            {
                // Review-comment matching works as in the published copy, against the approach's
                // "PRC Types to Move to Expired" entry.
                List<String> fieldsToFilter = Arrays.asList(registryEntries.get(
                        "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired"
                                + regEntrySuffix).split("\\|"));
                for (String field : fieldsToFilter) {
                    if (StringUtil.isGood(field)) {
                        String bundleAndFieldName = field.substring(0,
                                field.indexOf("="));
                        String value = field.substring(field.indexOf("=") + 1);
                        if (value.equals(ResourceUtil.getPropertyValue(
                                resNode.getResource(), bundleAndFieldName))) {
                            copyAssociatedResourceToExpired(resNode,
                                    movedObject, versionNumber);
                        }
                    }
                }
            } else if ("SOXDocument".equals(contentType)) {
                // Same exclusion test as for publishing, using the approach's "Document Types to
                // Delete in Expired" map.
                Map<String, ArrayList<String>> fieldsToFilter = getFieldValueMap(
                        registryEntries.get(
                                "/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired"
                                        + regEntrySuffix).split("\\|"));
                // no registry entry is passed; the field/value map is given
                // directly
                if (!ResourceUtility.compareStringFieldsInMap(null,
                        resNode.getResource(), fieldsToFilter, false,
                        HttpContext.getOpenpagesSession(request))) {
                    copyAssociatedResourceToExpired(resNode, movedObject,
                            versionNumber);
                }
            } else {
                copyAssociatedResourceToExpired(resNode, movedObject,
                        versionNumber);
            }
        }
    }

    /**
     * gets all the configuration needed to help apply the field updates.
     * 
     * @param registryEntry
     * @return
     * @throws Exception
     */
    public Collection getChangesFromARegistryEntry(String registryEntry)
            throws Exception {
        // Each change is an Object[] {bundle, field, value}, the shape updateResource reads.
        Collection changes = new ArrayList();
        // Worked example: "Grp.Published On|Grp.Status=Published" yields {Grp, Published On,
        // current time as a Timestamp} and {Grp, Status, convertFieldValue result}, where an
        // enumeration name becomes its Integer value.
        List<String> fieldsToUpdate = Arrays.asList(registryEntries.get(
                registryEntry).split("\\|"));

        for (String fieldToUpdate : fieldsToUpdate) {
            if (!StringUtil.isGood(fieldToUpdate)) {
                continue;
            }
            // A spec without "=" stamps the current time; with "=" the field name ends at the "="
            // and the text after it is converted by the property's data type.
            if (fieldToUpdate.indexOf("=") < 0) {
                changes.add(new Object[] {
                        fieldToUpdate.substring(0,
                                fieldToUpdate.indexOf(".")),
                        fieldToUpdate.substring(fieldToUpdate.indexOf(".") + 1),
                        new Timestamp(new Date().getTime()) });
            } else {
                // The bundle name ends at the first dot, so every spec must contain one.
                String bundleName = fieldToUpdate.substring(0,
                        fieldToUpdate.indexOf("."));
                String fieldName = fieldToUpdate.substring(
                        fieldToUpdate.indexOf(".") + 1,
                        fieldToUpdate.indexOf("="));
                String value = fieldToUpdate.substring(fieldToUpdate.indexOf("=") + 1);
                changes.add(new Object[] { bundleName, fieldName,
                        convertFieldValue(bundleName, fieldName, value) });
            }
        }
        return changes;
    }

    /**
     * Sets the fields on a PolicyReviewComment object right before the object
     * moves from the draft to published. This method gets the changes. More
     * changes need to be added using a custom coded logic.
     * 
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyToDraftPRCs() throws Exception {
        Collection changes = new ArrayList();

        // Reset entries use the getChangesFromARegistryEntry format, so a field listed without a
        // value is set to the current time.
        changes.addAll(getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset"
                + regEntrySuffix));

        // Clear entries are plain "Bundle.Field" names, each paired with the empty value for its
        // data type from blankFieldValue, such as "" for text or 0 for an integer; every token
        // must contain a dot.
        List<String> fieldsToUpdate = Arrays.asList(registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear"
                        + regEntrySuffix).split("\\|"));
        for (String fieldToUpdate : fieldsToUpdate) {
            String bundleName = fieldToUpdate.substring(0,
                    fieldToUpdate.indexOf("."));
            String fieldName = fieldToUpdate.substring(fieldToUpdate.indexOf(".") + 1);

            changes.add(new Object[] { bundleName, fieldName,
                    blankFieldValue(bundleName, fieldName) });
        }

        return changes;
    }

    /**
     * Gets the changes to be applied to the expired policy after the
     * previously published policy was moved to the expired library.
     * 
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyPostExpiration() throws Exception {
        // Read with the current policy's suffix, so determineApproach must already have run.
        return getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields"
                + regEntrySuffix);
    }

    /**
     * Gets the changes to be applied to the Published object right before it is
     * retired.
     * 
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyPreRetiring() throws Exception {
        // Same per-approach rule; used by retirePolicy on the published copy before it is expired.
        return getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields"
                + regEntrySuffix);
    }

    /**
     * Gets the changes to be applied to a policy after publishing, either
     * successful or with errors.
     * 
     * @param draftResource
     * @param success
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyOnDraftPostPublishing(
            Resource draftResource, boolean success) throws Exception {
        // The Successful and Errors entry names carry no approach suffix, so these updates are
        // shared by all approaches.
        Collection changes = new ArrayList();
        changes.addAll(getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields "
                + (success ? "Successful" : "Errors")));

        // in addition, append details to the publishing details field
        // automatically with date/time information

        String publishingDetailsField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Publishing Details Field");
        String bundleName = publishingDetailsField.substring(0, publishingDetailsField.indexOf("."));
        String propertyName = publishingDetailsField.substring(publishingDetailsField.indexOf(".") + 1);
        // The current derived value is read from the resource passed in, so the details property
        // must exist on it; a null value counts as empty text.
        String currentValue = (String) draftResource.getProperty(bundleName, propertyName).getDerivedValue();
        if (currentValue == null) {
            currentValue = "";
        }
        // Worked example: current text "Started..." becomes "Started...", a newline, the localized
        // success or error message and Date.toString() of now, so each run adds one line.
        changes.add(new Object[] {
                bundleName,
                propertyName,
                currentValue
                        + "\n"
                        + I18NClient.getApplicationText(
                                (success ? "pcm.publishing.publishing.successful.message"
                                        : "pcm.publishing.publishing.errored.message"), request)
                        + new java.util.Date().toString() });

        return changes;
    }

    /**
     * Gets the updates to the EXPIRED object for the retired object.
     * 
     * @param success
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyPostRetiring(boolean success)
            throws Exception {
        // Called only with true in this class, so the "Retired Successful" entry is the one read.
        Collection changes = getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields Retired "
                + (success ? "Successful" : "Errors"));

        // in addition, set the publishing details field with date/time
        // information

        String publishingDetailsField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Publishing Details Field");
        String bundleName = publishingDetailsField.substring(0, publishingDetailsField.indexOf("."));
        String propertyName = publishingDetailsField.substring(publishingDetailsField.indexOf(".") + 1);

        // Unlike the draft updates, the details field is overwritten with the retirement message
        // and the current date, not appended to.
        changes.add(new Object[] {
                bundleName,
                propertyName,
                I18NClient.getApplicationText(
                        (success ? "pcm.publishing.retirement.successful.message"
                                : "pcm.publishing.retirement.errored.message"), request)
                        + new java.util.Date().toString() });

        return changes;
    }

    /**
     * gets the updates from the configurations to be applied to the the
     * published policy AFTER the move from the draft to publish is done.
     * 
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyPostPublishing() throws Exception {
        // Same per-approach rule; applied in publish right after extra children are removed.
        return getChangesFromARegistryEntry("/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields"
                + regEntrySuffix);
    }

    /**
     * returns the updates to be applied to the DRAFT object BEFORE the move is
     * done, object such as the Version Number and next review date.
     * 
     * @param draftPolicy
     * @param publishedPolicy
     * @return
     * @throws Exception
     */
    public Collection getChangesToApplyPrePublishing(Resource draftPolicy,
            Resource publishedPolicy) throws Exception {

        Collection<Object[]> changes = new ArrayList<Object[]>();

        // Step 1) for the configured policy types, set the next revision date
        // from the source date plus the configured number of days
        String typesToUpdateNextDate = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Policy Types Next Review Date");
        // The suffix without its dash, e.g. "Hybrid", is searched as a substring of the Policy
        // Types Next Review Date entry; a blank entry never contains it, so no date is set.
        if (typesToUpdateNextDate.indexOf(regEntrySuffix.substring(1)) >= 0) {
            // The Next Revision Date entry must hold three comma-separated parts: target field,
            // number of days and source field, each field as "Bundle.Field".
            String[] nextRevisionDateInfo = registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Next Revision Date").split(",");

            if (nextRevisionDateInfo.length > 0) {
                Property sourceDate = draftPolicy.getProperty(
                        nextRevisionDateInfo[2].substring(0,
                                nextRevisionDateInfo[2].indexOf(".")),
                        nextRevisionDateInfo[2].substring(nextRevisionDateInfo[2].indexOf(".") + 1));

                if (sourceDate != null && sourceDate.getValue() != null) {
                    // Worked example: entry "Grp.Next Review,365,Grp.Approved" with an approval
                    // timestamp T sets Grp.Next Review to T + 365 × 86,400,000 ms. The day count
                    // is parsed as a long, so the product is computed in long arithmetic; an empty
                    // source date adds no change.
                    long sourceValue = ((Timestamp) sourceDate.getValue()).getTime();
                    Timestamp nextRevisionDate = new Timestamp(
                            sourceValue + ((Long.parseLong(nextRevisionDateInfo[1]) * (24 * 60 * 60 * 1000))));

                    changes.add(new Object[] {
                            nextRevisionDateInfo[0].substring(0,
                                    nextRevisionDateInfo[0].indexOf(".")),
                            nextRevisionDateInfo[0].substring(nextRevisionDateInfo[0].indexOf(".") + 1),
                            nextRevisionDate });
                }
            }
        }

        String publishingDetailsField = registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Publishing Details Field");
        // The details field is set, not appended, to the "publishing started" message and the
        // current date; the success or error update later appends to this text.
        changes.add(new Object[] {
                publishingDetailsField.substring(0,
                        publishingDetailsField.indexOf(".")),
                publishingDetailsField.substring(publishingDetailsField.indexOf(".") + 1),
                I18NClient.getApplicationText("pcm.publishing.publishing.started.message", request)
                        + new java.util.Date().toString() });

        // Version changes come last; the check inside may throw and stop publishing.
        changes.addAll(getVersionNumberUpdate(draftPolicy, publishedPolicy));

        return changes;
    }

    /**
     * Gets the version number update for the draft policy, or checks that the
     * draft version is not lower than the published one.
     * 
     * @param draftRes
     * @param publishedRes
     * @return
     * @throws Exception
     */
    protected Collection getVersionNumberUpdate(Resource draftRes,
            Resource publishedRes) throws Exception {
        Collection<Object[]> changes = new ArrayList<Object[]>();

        String specVersionField = registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field"
                        + regEntrySuffix);
        String specUpdate = registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Update Policy Version Number"
                        + regEntrySuffix);

        String specChangeField = registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field"
                        + regEntrySuffix);
        String specIncrements = registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments"
                        + regEntrySuffix);

        // The number of version parts must parse as an int; it is parsed even when numbering is
        // off, and an empty value throws NumberFormatException.
        int MAX_VERSION_PART_COUNT = Integer.parseInt(registryEntries.get(
                "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types"
                        + regEntrySuffix));

        // "TRUE", compared ignoring case, turns on automatic numbering from the change type; any
        // other value only checks that the draft is not behind the published copy.
        if (specUpdate.equalsIgnoreCase("TRUE")) // use the change type value to
                                                 // determine the version
                                                 // update
        {
            // get the current version of the draft policy
            Property currentVersionProp = draftRes.getProperty(specVersionField.substring(0, specVersionField.indexOf(".")), specVersionField.substring(specVersionField.indexOf(".") + 1));
            // Worked example with three parts and no current version: "0" grows to "0.0.0" in the
            // loop below.
            String sCurrentVersion = "0";
            if (currentVersionProp != null && currentVersionProp.getValue() != null) {
                sCurrentVersion = (String) currentVersionProp.getValue();
            } else {
                // no version yet: start with a zero for each version part
                for (int i = 1; i < MAX_VERSION_PART_COUNT; i++) {
                    sCurrentVersion += ".0";
                }
            }

            // if starts with "." then add 0 in front to make it "0."
            if (sCurrentVersion.startsWith(".")) {
                // ".5" becomes "0.5", so the first part parses as an integer.
                sCurrentVersion = "0" + sCurrentVersion;
            }

            // Parts beyond those in the string stay null, e.g. "1.2" with three parts gives [1, 2,
            // null]; parts in the string beyond the count are ignored.
            Integer[] iCurrentVersion = new Integer[MAX_VERSION_PART_COUNT];
            String[] aCurrentVersion = sCurrentVersion.split("\\.");
            for (int i = 0; i < aCurrentVersion.length
                    && (i < iCurrentVersion.length); i++) {
                // Each part must be a plain integer, or new Integer throws NumberFormatException.
                iCurrentVersion[i] = new Integer(aCurrentVersion[i]);
            }

            // the increments entry lists "change type,increment" items, one
            // per version part
            Property changeSignificanceProp = draftRes.getProperty(
                    specChangeField.substring(0,
                            specChangeField.indexOf(".")),
                    specChangeField.substring(specChangeField.indexOf(".") + 1));
            if (changeSignificanceProp != null
                    && changeSignificanceProp.getValue() != null) {
                // The derived value of the change-type field is compared with the first item of
                // each "change,increment" pair; the pair's position is the version part it raises.
                String changeSignificance = (String) changeSignificanceProp.getDerivedValue();
                // Worked example: increments "Major,1|Minor,1|Patch,1" and change type "Minor" on
                // "1.2.3" raise part 1 to 3 and zero part 2, giving "1.3.0". On "1.2" with "Major"
                // the zeroing also fills the null third part, giving "2.0.0".
                String[] items = specIncrements.split("\\|");
                for (int i = 0; i < items.length; i++) {
                    String[] item = items[i].split(",");
                    String change = item[0];
                    if (changeSignificance.equals(change)) {
                        int increment = Integer.parseInt(item[1]);
                        int partIndex = i;

                        // If the matched part is null because the current version has fewer parts,
                        // no version change is added.
                        if (iCurrentVersion[partIndex] != null) {
                            int current = iCurrentVersion[partIndex];
                            int newValue = current + increment;
                            iCurrentVersion[partIndex] = newValue;

                            // now reset the array beyond partIndex position
                            for (int j = i + 1; j < items.length; j++) {
                                // Zeroing runs up to the number of increment items, so there must
                                // be no more items than version parts.
                                iCurrentVersion[j] = 0;
                            }
                            // set new version value
                            String sNewValue = "";
                            // Parts are joined up to the first null, e.g. [1, 3, 0] becomes
                            // "1.3.0".
                            for (int p = 0; p < MAX_VERSION_PART_COUNT
                                    && iCurrentVersion[p] != null; p++) {
                                if (sNewValue.length() > 0) {
                                    sNewValue += ".";
                                }
                                sNewValue += iCurrentVersion[p];
                            }

                            changes.add(new Object[] {
                                    specVersionField.substring(0,
                                            specVersionField.indexOf(".")),
                                    specVersionField.substring(specVersionField.indexOf(".") + 1),
                                    sNewValue });
                        }
                        // Only the first matching change type is applied; with no match or no
                        // change-type value the version is left unchanged.
                        break;
                    }
                }
            }
        } else // the version is not updated here, so verify that the draft
               // version is not less than the published version
        {
            // Without a published copy there is nothing to compare; missing values on either side
            // count as "0".
            if (publishedRes != null) {
                Property draftProp = draftRes.getProperty(
                        specVersionField.substring(0,
                                specVersionField.indexOf(".")),
                        specVersionField.substring(specVersionField.indexOf(".") + 1));
                Property pubProp = publishedRes.getProperty(
                        specVersionField.substring(0,
                                specVersionField.indexOf(".")),
                        specVersionField.substring(specVersionField.indexOf(".") + 1));

                String draftVersion = "0";
                if (draftProp != null && draftProp.getValue() != null) {
                    draftVersion = (String) draftProp.getValue();
                }

                String pubVersion = "0";
                if (pubProp != null && pubProp.getValue() != null) {
                    pubVersion = (String) pubProp.getValue();
                }

                // Higher versions sort first, so a negative result means the published version
                // is the higher one.
                if (PolicyVersionComparator.compareRevision(pubVersion, draftVersion) < 0) {
                    throw new Exception(
                            "Published version number is greater than the Draft version number");
                }
            }
        }

        return changes;
    }

    /**
     * Reads and validates all the registry entries needed.
     * 
     * @return
     * @throws Exception
     */
    public boolean retrieveRegistryEntries() throws Exception {
        boolean entriesValid = true;

        try {
            // Each listed key is checked for existence; a missing key makes the run invalid and is
            // not stored, so registryEntries.get would return null for it.
            String[] registryPaths = new String[] {
                    // ////// APPLICATION REGISTRY ENTRIES ////////////////
                    "/OpenPages/Applications/Common/Email/Mail Server",

                    // Step 1) find all policies to publish
                    "/OpenPages/Solutions/PCM/Publishing Policy/Common Name Field", 
                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Policy Version Number-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Hybrid",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Policy Version Number-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Policy Version Number-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Conventional",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Publishing Status Field and Value",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Publishing Details Field",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Completed with Errors Email List",
                    "/OpenPages/Applications/Common/Email/Mail From Name",
                    "/OpenPages/Applications/Common/Email/Mail From Address",

                    // Step 2) Update Draft Pre-Publish
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Types Next Review Date",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Next Revision Date",

                    // Step 3) Copy Draft to Published Library
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Docucentric",

                    // step 4: update the published object
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Docucentric",

                    // step 5: update the expired version of the PUBLISHED
                    // version of the policy
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Docucentric",

                    // these document types will not even be copied over; they
                    // will not exist under the expired copy.
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Docucentric",

                    // Delete or clear PRCs
                    "/OpenPages/Solutions/PCM/Publishing Policy/Clear PRCs-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Clear PRCs-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Clear PRCs-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Hybrid",

                    // Step 6) Update Draft Post-Publish
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Successful",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Errors",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Published Successfully Email List",

                    // Retiring the policy - pull in the configuration
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields Retired Successful",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Retired Email List",

                    // fields to check to determine which approach to use
                    "/OpenPages/Solutions/PCM/Global Settings/Policy Type Field",
                    "/OpenPages/Solutions/PCM/Global Settings/Policy Hybrid Types",
                    "/OpenPages/Solutions/PCM/Global Settings/Policy Conventional Types",
                    "/OpenPages/Solutions/PCM/Global Settings/Policy Docucentric Types",

                    "/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library",
                    "/OpenPages/Solutions/PCM/Global Settings/Published Policy Library",
                    "/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Docucentric",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Hybrid",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Conventional",
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Docucentric",

                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Include" };

            // set array of config entries which can be blank
            List<String> blankEntries = new ArrayList<String>();
            // Keys listed here may hold an empty value; any other listed key that is empty marks
            // the run invalid.
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Move to Expired-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Delete-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types Not to Copy to Published-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Document Types to Delete in Expired-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Published Successfully Email List");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Clear PRCs-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Retired Email List");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Type Field-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Change Increments-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Clear-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number of Types-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Completed with Errors Email List");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Types to Copy to Published-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Types Next Review Date");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Next Revision Date");
            blankEntries.add("/OpenPages/Solutions/PCM/Global Settings/Policy Hybrid Types");
            blankEntries.add("/OpenPages/Solutions/PCM/Global Settings/Policy Conventional Types");
            blankEntries.add("/OpenPages/Solutions/PCM/Global Settings/Policy Docucentric Types");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-Docucentric");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Hybrid");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Conventional");
            blankEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-Docucentric");

            // set arrays of fields to validate based on field type
            List<String> policyFieldEntries = new ArrayList<String>();
            // These entries name Policy fields as "Bundle.Field" or "Bundle.Field=Value" and are
            // checked against the metadata below.
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Common Name Field");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Hybrid");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Conventional");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Policy Version Number Field-Docucentric");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Publishing Status Field and Value");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Hybrid");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Conventional");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Pre-Publish-Docucentric");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Hybrid");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Conventional");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Published Policy Fields-Docucentric");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Hybrid");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Conventional");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields-Docucentric");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Successful");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Draft Policy Fields Errors");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Hybrid");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Conventional");
            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Retired Published Policy Fields-Docucentric");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Update Expired Policy Fields Retired Successful");

            policyFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/Publishing Details Field");

            // prc field entries
            List<String> prcFieldEntries = new ArrayList<String>();
            // These entries name PolicyReviewComment fields and are checked the same way, setting
            // materializePRC instead.
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Hybrid");
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Conventional");
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Clear-Docucentric");
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Hybrid");
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Conventional");
            prcFieldEntries.add("/OpenPages/Solutions/PCM/Publishing Policy/PRC Fields to Reset-Docucentric");

            for (int i = 0; i < registryPaths.length; i++) {
                if (!Registry.exists(registryPaths[i])) {
                    entriesValid = false;
                    out.println("doesn't exist: " + registryPaths[i]);
                } else {
                    String value = Registry.getStringValue(registryPaths[i], "");

                    // check if entry can be blank or not
                    if ("".equals(value)) {
                        // Empty values are stored only for keys in blankEntries; later code splits
                        // a stored empty value into a single empty token.
                        if (!blankEntries.contains(registryPaths[i])) {
                            entriesValid = false;
                            out.println("This registry entry is blank but should not be: "
                                    + registryPaths[i] + "<br>");
                        } else {
                            registryEntries.put(registryPaths[i], value);
                        }
                    } else {
                        registryEntries.put(registryPaths[i], value);
                    }


                }
            }

            // validate policy fields
            for (String policyFieldEntry : policyFieldEntries) {
                try {
                    // An unknown bundle or field makes validateFieldEntry throw, which is reported
                    // and marks the run invalid.
                    materializePolicy = validateFieldEntry(registryEntries.get(policyFieldEntry));
                } catch (Exception ex) {
                    entriesValid = false;
                    out.println("This registry entry contains invalid fields: "
                            + policyFieldEntry + "<br>");
                }
            }

            // validate prc fields
            for (String prcFieldEntry : prcFieldEntries) {
                try {
                    materializePRC = validateFieldEntry(registryEntries.get(prcFieldEntry));
                } catch (Exception ex) {
                    entriesValid = false;
                    out.println("This registry entry contains invalid fields: "
                            + prcFieldEntry + "<br>");
                }
            }


            // verify that the object types specified in the object types to
            // include is all valid and if so, create a map of all these
            // ContentTypeIds to be used right in the code.
            Set<String> objectTypes = new HashSet<String>();
            // All object-type names from the copy, move, association and include entries are
            // gathered into one set, so each distinct name is checked once.
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Copy to Published-Docucentric").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Move to Expired-Docucentric").split("\\|"));

            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Published-Docucentric").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Parent Associations to Maintain in Expired-Docucentric").split("\\|"));

            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Published-Docucentric").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Hybrid").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Conventional").split("\\|"));
            Collections.addAll(objectTypes, registryEntries.get(
                    "/OpenPages/Solutions/PCM/Publishing Policy/Policy Child Associations to Maintain in Expired-Docucentric").split("\\|"));

            Collections.addAll(objectTypes,
                    registryEntries.get("/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Include").split("\\|"));

            for (String objectType : objectTypes) {
                try {
                    if (StringUtil.isGood(objectType)) {
                        // Called only to see whether it throws for an unknown type name.
                        mdService.getContentType(objectType);
                    }
                } catch (Exception e) {
                    entriesValid = false;
                    out.println("Invalid object type name in a registry entry: "
                            + objectType + "<br>");
                }
            }

            // initialize the list of content types/paths to be used for finding
            // records
            if (entriesValid) {
                // contentTypePaths is filled only after every check passes; findObjects uses it to
                // restrict nested searches to these types.
                for (String objectType : registryEntries.get(
                        "/OpenPages/Solutions/PCM/Publishing Policy/Object Types to Include").split("\\|")) {
                    contentTypePaths.add(mdService.getContentTypeId(objectType));
                }
            }

        } catch (Exception e) {
            // Any unexpected exception during loading is printed and makes the whole configuration
            // invalid.
            e.printStackTrace(new PrintWriter(out));
            entriesValid = false;
        }

        return entriesValid;
    }

    /**
     * validates the fields in a registry entry and returns whether
     * materialization of large text is required or not
     * 
     * @param fieldList
     * @return
     * @throws Exception
     */
    public boolean validateFieldEntry(String fieldList) throws Exception {
        // Worked example: "Grp.Status=Final|Grp.Notes" looks up Grp.Status, with the "=Final" part
        // dropped, then Grp.Notes; if Grp.Notes is large text the result is true. The loop stops
        // at the first large-text field, so fields after it are not looked up.
        boolean materialize = false;
        if (StringUtil.isGood(fieldList)) {
            String[] fields = fieldList.split("\\|");
            for (String field : fields) {
                // Each token must contain a dot; only the first dot splits the bundle from the
                // field.
                int dotIndex = field.indexOf(".");
                String bundleName = field.substring(0, dotIndex);
                String fieldName = field.substring(dotIndex + 1);

                int equalsIndex = fieldName.indexOf("=");
                if (equalsIndex >= 0) {
                    fieldName = fieldName.substring(0, equalsIndex);
                }

                PropertyType pt = mdService.getPropertyType(
                        mdService.getBundleType(bundleName).getBundleTypeId(),
                        fieldName);
                // data type 11 is large text
                if (11 == pt.getDataType()) {
                    materialize = true;
                    break;
                }
            }
        }

        return materialize;
    }

    /**
     * builds a map of fields (uniquely identified by the bundle.fieldname
     * string) and values for a specified object
     * 
     * @param fieldsAndValues
     * @return
     * @throws Exception
     */
    public Map<String, ArrayList<String>> getFieldValueMap(
            String[] fieldsAndValues) throws Exception {
        // Worked example: ["Grp.Kind = Memo", "Grp.Kind=Note", "Grp.Lang=EN"] gives {"Grp.Kind":
        // ["Memo", "Note"], "Grp.Lang": ["EN"]}; names and values are trimmed and blank tokens are
        // skipped.
        String groupQualifiedFieldName = "";
        String fieldValue = "";
        int index = 0;
        Map<String, ArrayList<String>> fieldArrayListMap = new HashMap<String, ArrayList<String>>();

        for (String fieldSpec : fieldsAndValues) {
            fieldSpec = fieldSpec.trim();
            if (!fieldSpec.isEmpty()) {
                // Each non-blank token must contain "=", or substring(0, -1) throws.
                index = fieldSpec.indexOf("=");
                fieldValue = fieldSpec.substring(index + 1).trim(); // the value
                groupQualifiedFieldName = fieldSpec.substring(0, index).trim(); // bundle.fieldname

                // collect all values given for the same field
                ArrayList<String> fieldValuesArray = fieldArrayListMap.get(groupQualifiedFieldName);
                if (fieldValuesArray == null) {
                    fieldValuesArray = new ArrayList<String>();
                }

                fieldValuesArray.add(fieldValue);
                // The put matters only the first time a name is seen; later values are added to
                // the same list object.
                fieldArrayListMap.put(groupQualifiedFieldName, fieldValuesArray);
            }
        }
        return fieldArrayListMap;
    }

    /**
     * Resets the value of the specified field in the specified bundle to a
     * blank value.
     * 
     * @param bundleName
     * @param fieldName
     * @return
     * @throws Exception
     */
    public Object blankFieldValue(String bundleName, String fieldName)
            throws Exception {
        // Any data type not covered below, such as the enumeration type 7, gets null.
        PropertyTypeId propTypeId = getPropertyTypeId(bundleName, fieldName);
        PropertyType pt = mdService.getPropertyType(propTypeId);

        // 3 = string, 11 = large text, 1 = integer, 2 = float, 5 = decimal
        if (pt.getDataType() == 3
                || pt.getDataType() == 11) {
            return "";
        } else if (pt.getDataType() == 1) {
            return new Integer(0);
        } else if (pt.getDataType() == 2) {
            return new Double(0);
        } else if (pt.getDataType() == 5) {
            return new BigDecimal(0);
        } else {
            return null;
        }
    }

    /**
     * Turns registry text into the typed value updateResource stores: an enumeration name becomes
     * the Integer value of the matching EnumVal, integer and float text is parsed, and anything
     * else, including an enumeration name with no match, is returned as the original string.
     * Example: "Published" on an enumeration whose "Published" entry has value 3 returns 3.
     */
    public Object convertFieldValue(String bundleName, String fieldName,
            String value) throws Exception {
        PropertyTypeId propTypeId = getPropertyTypeId(bundleName, fieldName);
        PropertyType pt = mdService.getPropertyType(propTypeId);

        // 7 = enumeration, 1 = integer, 2 = float
        if (pt.getDataType() == 7) {
            EnumType et = pt.getEnumType();
            ArrayList values = et.getValues();
            for (int j = 0; j < values.size(); j++) {
                EnumVal enumVal = (EnumVal) values.get(j);
                if (enumVal.getName().equals(value)) {
                    return new Integer(enumVal.getValue().intValue());
                }
            }
        } else if (pt.getDataType() == 1) {
            // Non-numeric text throws NumberFormatException here and in the float branch.
            return new Integer(value);
        } else if (pt.getDataType() == 2) {
            return new Double(value);
        }


        return value;
    }

    /**
     * this method handles updating a Resource (using bundleName.propertyName
     * combination).
     * 
     * @param contentTypeName
     * @param resourceId
     * @param changes
     * @throws Exception
     */
    public Resource updateResource(String contentTypeName,
            ResourceId resourceId, Collection changes) throws Exception {

        // Reads the resource, applies each {bundle, field, value} change to its latest version in
        // memory, saves once and returns a fresh read, so callers must keep the returned resource
        // rather than the one they had.
        updateCalls++;

        ResourceOptions ro = new ResourceOptions();
        // Large-text data is requested only for Policy and PolicyReviewComment reads when their
        // flags are set.
        if (("Policy".equals(contentTypeName) && materializePolicy)
                || ("PolicyReviewComment".equals(contentTypeName) && materializePRC)) {
            ro.setRetrieveLargeTextData(true);
        }

        getResCalls++;
        long start = System.currentTimeMillis();
        Resource checkedOutResource = repService.getResource(resourceId, ro);

        long time5 = System.currentTimeMillis() - start;
        getResTime += time5;

        // Unlocking happens before editing, and the id is recorded in lockedObjects so lock() can
        // restore the lock later in publishPolicy.
        unlock(resourceId);

        // All field changes go to the latest version's bundles; only Description is set on the
        // resource itself.
        Version latestVersion = checkedOutResource.getLatestVersion();

        // now update each of the properties
        Iterator changeItr = changes.iterator();
        while (changeItr.hasNext()) {
            Object[] change = (Object[]) changeItr.next();
            String bundleName = String.valueOf(change[0]);
            String propertyName = String.valueOf(change[1]);
            Object propertyValue = change[2];

            // handle the Resource System Field props
            if ("System Fields".equals(bundleName)) {
                // Only Description and Comment are handled here; any other System Fields property
                // falls through to the bundle handling below.
                if ("Description".equals(propertyName)) {
                    checkedOutResource.setDescription(String.valueOf(propertyValue));
                    continue;
                } else if ("Comment".equals(propertyName)) {
                    latestVersion.setComment(String.valueOf(propertyValue));
                    continue;
                }
            }

            // for regular bundles find if the bundle exists on the resource
            // already
            BundleType bundleType = mdService.getBundleType(bundleName);
            Bundle bundle = getBundle(latestVersion, bundleName);

            if (bundle != null) {
                ArrayList properties = bundle.getProperties();
                Iterator i = properties.iterator();
                while (i.hasNext()) {
                    Property prop = (Property) i.next();
                    // Every property in the bundle with a matching name is set; a name with no
                    // match is silently ignored.
                    if (propertyName.equals(prop.getName())) {
                        // data type 5 is a currency property
                        if (prop.getPropertyType().getDataType() == 5) {
                            // For a currency field the change value must be a BigDecimal, or the
                            // cast throws ClassCastException.
                            CurrencyProperty cProp = (CurrencyProperty) prop;
                            cProp.setLocalAmount((BigDecimal) propertyValue);
                        } else {
                            prop.setValue(propertyValue);
                        }
                    }
                }
            } else // the bundle doesn't exist in the resource yet so lets
                   // create a new bundle
            {
                // stick all the bundle props together in a single hashmap
                HashMap properties = new HashMap();
                // A missing bundle is created with one property per property type of its bundle
                // type; only the changed property gets the given value, and the rest take their
                // type defaults in createProperty.
                properties.put(propertyName, propertyValue);

                Bundle newBundle = new Bundle();
                newBundle.setBundleType(bundleType);

                ArrayList propertyTypes = bundleType.getPropertyTypes();
                ArrayList newProperties = new ArrayList();

                for (int i = 0; i < propertyTypes.size(); i++) {
                    PropertyType propertyType = (PropertyType) propertyTypes.get(i);

                    Object value = null;
                    if (properties.containsKey(propertyType.getName())) {
                        value = properties.get(propertyType.getName());
                    }

                    Property newProperty = createProperty(propertyType, value);
                    newProperties.add(newProperty);
                }
                newBundle.setProperties(newProperties);

                ArrayList bundleList = latestVersion.getBundles();
                bundleList.add(newBundle);

                latestVersion.setBundles(bundleList);
            }
        }

        start = System.currentTimeMillis();
        // All changes are saved in this one call after every change has been applied.
        os.update(checkedOutResource);
        long time4 = System.currentTimeMillis() - start;
        updateTime += time4;

        start = System.currentTimeMillis();
        // Re-read with the same options, so the returned copy reflects the saved values.
        Resource updatedRes = repService.getResource(resourceId, ro);
        time5 = System.currentTimeMillis() - start;
        getResTime += time5;

        return updatedRes;
    }

    /**
     * find the specified bundle on the resource version
     * 
     * @param version
     * @param bundleName
     * @return
     */
    private Bundle getBundle(Version version, String bundleName) {
        // Bundles are matched by bundle type name; the first match wins, and null means the
        // version has no such bundle yet.
        Iterator itr = version.getBundles().iterator();
        while (itr.hasNext()) {
            Bundle bundle = (Bundle) itr.next();
            if (bundle.getBundleType().getName().equals(bundleName)) {
                return bundle;
            }
        }

        return null;
    }

    /**
     * Used internally to create a new property object so that a new bundle can
     * be created.
     * 
     * @param propertyType
     * @param value
     * @return
     * @throws Exception
     */
    private Property createProperty(PropertyType propertyType, Object value)
            throws Exception {
        // A null value falls back to the property type's default; a non-null value is kept as
        // given.
        if (value == null && propertyType.getDefaultValue() != null) {
            value = propertyType.getDefaultValue();
        }

        Property property = null;
        // data type 5 is a currency property
        if (propertyType.getDataType() == 5) {
            // A currency property takes its currency code from the type's local code default and
            // the value as its local amount.
            property = new CurrencyProperty(propertyType);
            ((CurrencyProperty) property).getLocalCodeProperty().setValue(((CurrencyPropertyType) propertyType).getLocalCodeProperty().getDefaultValue());
            ((CurrencyProperty) property).getLocalAmountProperty().setValue(value);
        } else {
            property = new Property(value, propertyType);
        }

        return property;
    }

    /**
     * This finds all the objects matching the criteria specified.
     * 
     * If the searchConditionsRegistryEntry is passed in, it must be the same
     * name as the registry entry itself that has the criteria specified
     * 
     * @param searchConditionsRegistryEntry
     *            - if null, skips the conditions step
     * @param targetContentTypeName
     *            - the object type to return back
     * @param targetObject
     *            - null if this is not a conditon
     * @param rootEntityPath
     *            - the object that is above the target in the hierarchy for the
     *            search to be performed
     * @param andOrOr
     *            - AND or OR
     * @param direct
     *            - whether it is a direct parent-child association or nested
     * @param isTopDown
     *            - for nested associations
     * @param returnFullObject
     *            - whether to return back the whole object or the summary
     *            version
     * @param level
     *            - number of the levels to go down
     * @param primaryOnly
     *            - for primary associations
     * @return
     * @throws Exception
     */
    public List<Resource> findObjects(String searchConditionsRegistryEntry,
            String targetContentTypeName, String targetObject,
            String rootEntityPath, int andOrOr, boolean direct,
            boolean isTopDown, boolean returnFullObject, int level,
            boolean primaryOnly) throws Exception {

        // Builds a hierarchical search from the root path down to the target type, adds the
        // optional registry and name conditions, and returns what findResources finds.
        findResCalls++;

        long start = System.currentTimeMillis();

        Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();

        // The root path must resolve to a resource, whose content type anchors the search.
        ResourceId rootResourceId = repService.getResourceId(rootEntityPath);
        ContentTypeSummary rootContentType = repService.getContentType(rootResourceId);
        ContentTypeId rootContentTypeId = rootContentType.getContentTypeId();

        ContentTypeSummary targetContentType = mdService.getContentTypeSummary(targetContentTypeName);
        ContentTypeId targetContentTypeId = targetContentType.getContentTypeId();

        // Root and target each get one criteria keyed by content type id; when root and target
        // share a type, the second put replaces the first, leaving only the target criteria.
        ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
        ctCriteriaMap.put(rootContentTypeId, rootCtCriteria);

        ContentTypeCriteria targetCtCriteria = new ContentTypeCriteria(targetContentTypeId);
        ctCriteriaMap.put(targetContentTypeId, targetCtCriteria);

        HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
        int relationType = 1;

        // A direct search only requires the root type as a parent of the target; a nested search
        // adds a criteria for each content type on the metadata association paths, but only for
        // types in contentTypePaths that are not already present.
        if (direct) {
            targetCtCriteria.addParentAssociation(rootContentTypeId);
        } else {
            List<ContentTypeAssociationPath> associationPaths = mdService.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, relationType, isTopDown, level);
            for (ContentTypeAssociationPath associationPath : associationPaths) {
                List<ContentTypeId> ctIds = associationPath.getAssociationPath();
                for (ContentTypeId ctId : ctIds) {
                    if (ctCriteriaMap.get(ctId) == null) {
                        if (contentTypePaths.contains(ctId)) {
                            // add a criteria for each included content type
                            // on the path
                            ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
                            ctCriteriaMap.put(ctId, ctCriteria);
                        }
                    }
                }
            }
        }


        // andOrOr is applied to the target criteria only.
        ctCriteriaMap.get(targetContentTypeId).setAndOr(andOrOr);

        if (searchConditionsRegistryEntry != null) {
            // Worked example: "Grp.Status=Ready|Grp.Owner=Team" adds two equality conditions on
            // the target type; enumeration text is turned into its enum value, and if no enum name
            // matches, the value stays null.
            String[] fieldCriteria = registryEntries.get(searchConditionsRegistryEntry).split("\\|");
            // create the SimpleCondition and attach it after creating it

            for (int i = 0; i < fieldCriteria.length; i++) {
                if (StringUtil.isGood(fieldCriteria[i])) {
                    String bundleName = fieldCriteria[i].substring(0, fieldCriteria[i].indexOf("."));
                    String propertyName = fieldCriteria[i].substring(fieldCriteria[i].indexOf(".") + 1, fieldCriteria[i].indexOf("="));
                    String searchValue = fieldCriteria[i].substring(fieldCriteria[i].indexOf("=") + 1);

                    PropertyTypeId propTypeId = getPropertyTypeId(bundleName, propertyName);
                    PropertyType pt = mdService.getPropertyType(propTypeId);

                    Value value = null;
                    // 7 = enumeration, 1 = integer, 2 = float
                    if (pt.getDataType() == 7) {
                        EnumType et = pt.getEnumType();
                        ArrayList values = et.getValues();
                        for (int j = 0; j < values.size(); j++) {
                            EnumVal enumVal = (EnumVal) values.get(j);
                            // The loop keeps going after a match, so if two enum entries share a
                            // name the last one wins.
                            if (enumVal.getName().equals(searchValue)) {
                                value = new Value(enumVal.getValue().intValue());
                            }
                        }
                    } else if (pt.getDataType() == 1) {
                        value = new Value(Integer.parseInt(searchValue));
                    } else if (pt.getDataType() == 2) {
                        value = new Value(Double.parseDouble(searchValue));
                    } else {
                        value = new Value(searchValue);
                    }

                    // operator 1 is "equals"
                    SimpleCondition sc = new SimpleCondition(propTypeId, 1, value);
                    ctCriteriaMap.get(targetContentTypeId).addCondition(sc);
                }
            }
        }


        // A target name narrows the results: business entities are matched by Location containing
        // the text, e.g. "/EU" becomes "%/EU%", and other types by exact Name.
        if (targetObject != null) {
            if ("SOXBusEntity".equals(targetContentTypeName)) {
                // operator 7 is "like"
                SimpleCondition sc = new SimpleCondition(getPropertyTypeId("System Fields", "Location"), 7, new Value("%" + targetObject + "%"));
                ctCriteriaMap.get(targetContentTypeId).addCondition(sc);
            } else {
                SimpleCondition sc = new SimpleCondition(getPropertyTypeId("System Fields", "Name"), 1, new Value(targetObject));
                ctCriteriaMap.get(targetContentTypeId).addCondition(sc);
            }
        }

        HierFindResourceOptions options = new HierFindResourceOptions();
        options.setSetId(resourceSet.getSetId());
        options.setReturnType(targetContentTypeId);
        // Depth of the search; callers in this class pass either 1 or 999999999.
        options.setLevel(level);
        options.setScopeResourceId(rootResourceId);
        options.setHonorPrimaryAssociation(primaryOnly);
        options.setIsTopDown(isTopDown);

        // Full objects include custom properties, with large text materialized only for Policy or
        // PolicyReviewComment when the matching flag is set; summaries carry no custom properties.
        if (returnFullObject) {
            options.setIncludeCustomProperties(true);
            options.setIncludeVersion(false);

            if (("Policy".equals(targetContentTypeName) && materializePolicy)
                    || ("PolicyReviewComment".equals(targetContentTypeName) && materializePRC)) {
                options.setIsMaterializeLargeText(true);
            } else {
                options.setIsMaterializeLargeText(false);
            }
        } else {
            options.setIncludeCustomProperties(false);
            options.setIncludeVersion(false);
            options.setIsMaterializeLargeText(false);
        }

        for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
            if (ctCriteria != null) {
                options.addCriteria(ctCriteria);
            }
        }

        List<Resource> resources = repService.findResources(options);

        long time1 = System.currentTimeMillis() - start;
        findResTime += time1;

        return resources;
    }

    /**
     * Find the PropertyTypeId based on BundleName and PropertyName
     */
    public PropertyTypeId getPropertyTypeId(String bundleName,
            String propertyName) throws Exception {
        return mdService.getPropertyTypeId(
                mdService.getBundleTypeId(bundleName), propertyName);
    }

    /**
     * Builds the full path of a child object under the given parent.
     */
    public String getChildPath(ResourceSummary parentResource,
            ContentType parentType, ContentType childType, String childName)
            throws Exception {

        // Maps the parent's position under its type's root folder to the same position under the
        // child type's root: parent "/R1/A/B/B.txt", parent root "/R1", child root "/R2" and child
        // "C.txt" give "/R2/A/B/C.txt". The parent path must start with its type's root folder
        // path.
        String path = childType.getRootFolderPath();

        String parentPath = parentResource.getFullPath();

        parentPath = parentPath.substring(parentType.getRootFolderPath().length());
        parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));

        path = path + parentPath;
        path = path + "/" + childName;

        return path;
    }

    /**
     * Takes a registry key and turns the entity path stored under it into a full repository path:
     * "Lib/Draft" becomes "/_op_sox/Project/Default/BusinessEntity/Lib/Draft/Draft.txt", and a
     * value without "/" such as "Drafts" becomes ".../BusinessEntity/Drafts/Drafts.txt".
     */
    public String getEntityFullPath(String registryEntry) throws Exception {
        String entityPath = registryEntries.get(registryEntry);
        String entityName = entityPath;

        if (entityName.indexOf("/") >= 0) {
            entityName = entityName.substring(entityName.lastIndexOf("/") + 1);
        }

        return "/_op_sox/Project/Default/BusinessEntity/" + entityPath + "/"
                + entityName + ".txt";
    }

    /**
     * Runs one search per approach for Policy objects anywhere under the draft library that meet
     * that approach's "Ready to Publish Fields" conditions, skipping approaches whose entry fails
     * StringUtil.isGood; results are concatenated in Hybrid, Conventional, Docucentric order.
     */
    public List<Resource> findPoliciesToPublish() throws Exception {
        String draftEntityPath = getEntityFullPath("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");

        final String PUBLISH_CRITERIA = "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Publish Fields-";

        List<Resource> objects = new ArrayList<Resource>();
        if (StringUtil.isGood(registryEntries.get(PUBLISH_CRITERIA + "Hybrid"))) {
            objects.addAll(findObjects(PUBLISH_CRITERIA + "Hybrid", "Policy",
                    null, draftEntityPath, 1, false, true, true, 999999999,
                    true));
        }

        if (StringUtil.isGood(registryEntries.get(PUBLISH_CRITERIA
                + "Conventional"))) {
            objects.addAll(findObjects(PUBLISH_CRITERIA + "Conventional",
                    "Policy", null, draftEntityPath, 1, false, true, true,
                    999999999, true));
        }

        if (StringUtil.isGood(registryEntries.get(PUBLISH_CRITERIA
                + "Docucentric"))) {
            objects.addAll(findObjects(PUBLISH_CRITERIA + "Docucentric",
                    "Policy", null, draftEntityPath, 1, false, true, true,
                    999999999, true));
        }

        return objects;
    }

    /**
     * Same scheme with the approaches' "Ready to Retire Fields" conditions.
     */
    public List<Resource> findPoliciesToRetire() throws Exception {
        String draftEntityPath = getEntityFullPath("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");

        final String RETIRE_CRITERIA = "/OpenPages/Solutions/PCM/Publishing Policy/Ready to Retire Fields-";

        List<Resource> objects = new ArrayList<Resource>();

        if (StringUtil.isGood(registryEntries.get(RETIRE_CRITERIA + "Hybrid"))) {
            objects.addAll(findObjects(RETIRE_CRITERIA + "Hybrid", "Policy",
                    null, draftEntityPath, 1, false, true, true, 999999999,
                    true));
        }

        if (StringUtil.isGood(registryEntries.get(RETIRE_CRITERIA
                + "Conventional"))) {
            objects.addAll(findObjects(RETIRE_CRITERIA + "Conventional",
                    "Policy", null, draftEntityPath, 1, false, true, true,
                    999999999, true));
        }

        if (StringUtil.isGood(registryEntries.get(RETIRE_CRITERIA
                + "Docucentric"))) {
            objects.addAll(findObjects(RETIRE_CRITERIA + "Docucentric",
                    "Policy", null, draftEntityPath, 1, false, true, true,
                    999999999, true));
        }

        return objects;
    }

    /**
     * Returns the first Policy that is a direct child of the published library and has exactly the
     * given name, or null when there is none.
     */
    public Resource findMatchingPublishedPolicy(String targetName)
            throws Exception {
        String publishedEntityPath = getEntityFullPath("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");

        List<Resource> policies = findObjects(null, "Policy", targetName,
                publishedEntityPath, 1, true, true, true, 999999999, true);

        if (policies == null || policies.size() == 0) {
            return null;
        } else {
            return policies.get(0);
        }
    }

    /**
     * Worked example: with draft library "Lib/Draft" and parent path
     * ".../BusinessEntity/Lib/Draft/EU/EU.txt", the text between the library path and the last "/"
     * is "/EU", so the published root is searched for a business entity whose Location contains
     * "/EU". When the parent is the library itself the text is empty and the published root is
     * returned; no match also returns the root.
     */
    public ResourceSummary findPublishedLibraryParent(ResourceSummary draftPolicyParent) throws Exception {
        String draftPolicyParentPath = draftPolicyParent.getFullPath();

        // remove the draft policy root portion from the path
        String draftEntityRootPath = registryEntries.get("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");
        String draftEntitySubPath = draftPolicyParentPath.substring(draftPolicyParentPath.indexOf(draftEntityRootPath) + draftEntityRootPath.length(), draftPolicyParentPath.lastIndexOf("/"));

        if (!StringUtil.isGood(draftEntitySubPath)) {
            return publishedPolicyRoot;
        }

        List<Resource> entities = findObjects(null, "SOXBusEntity", draftEntitySubPath, publishedPolicyRoot.getFullPath(), 1, true, true, false, 999999999, true);
        if (entities == null || entities.size() == 0) {
            return publishedPolicyRoot;
        } else {
            return entities.get(0);
        }
    }

    /**
     * Same mapping from the published library to the expired library, based on the Published
     * Policy Library entry; returns the first match or the expired root.
     */
    public ResourceSummary findExpiredLibraryParent(ResourceSummary oldPolicyParent) throws Exception {
        String publishedPolicyParentPath = oldPolicyParent.getFullPath();

        // remove the published policy root portion from the path
        String publishedEntityRootPath = registryEntries.get("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");
        String publishedEntitySubPath = publishedPolicyParentPath.substring(publishedPolicyParentPath.indexOf(publishedEntityRootPath) + publishedEntityRootPath.length(),
                publishedPolicyParentPath.lastIndexOf("/"));

        if (!StringUtil.isGood(publishedEntitySubPath)) {
            return expiredPolicyRoot;
        }

        List<Resource> entities = findObjects(null, "SOXBusEntity", publishedEntitySubPath, expiredPolicyRoot.getFullPath(), 1, true, true, false, 999999999, true);
        if (entities == null || entities.size() == 0) {
            return expiredPolicyRoot;
        } else {
            return entities.get(0);
        }
    }
}
