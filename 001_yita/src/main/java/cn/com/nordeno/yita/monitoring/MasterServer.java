/*
 * Runs the embedded HTTP monitoring server for one job master. The constructor registers every
 * route on Spark, then records the bound port and the master's host, which getTrackingUrl joins
 * into a URL. HTML routes fill a parameter map and render a FreeMarker template. Data routes fetch
 * an object from Stats and pass it to toXmlOrBadRequest, which marshals it with JAXB or answers
 * 400 with a ResponseError body. The /kill route either sets gracefulShutdown, which
 * shouldShutdown reports to the owner, or ends the master at once through forceShutdown.
 */
package cn.com.nordeno.yita.monitoring;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaException;
import cn.com.nordeno.yita.hrnia.Master;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;
import spark.template.freemarker.FreeMarkerRoute;

public class MasterServer {
    static Logger logger = LoggerFactory.getLogger(MasterServer.class);
    String host;
    int port;
    /**
     * Set to true only by the /kill route on a graceful request and never reset here; the owner
     * polls it through shouldShutdown.
     */
    boolean gracefulShutdown = false;
    /**
     * Path prefix read from the APPLICATION_WEB_PROXY_BASE environment variable when the object is
     * built. The constructor turns an unset variable into an empty string, so links never start
     * with the text "null".
     */
    String proxyBase = System.getenv("APPLICATION_WEB_PROXY_BASE");
    /**
     * Target of forceShutdown for immediate kills; its host is also reported as this server's
     * host.
     */
    Master master;

    public MasterServer(final Master master) throws YitaException {

        if (proxyBase == null) {
            proxyBase = "";
        }

        this.master = master;
        // Port 0 lets the server choose the port, so the real value is read back from
        // ServerUtils.getPort after start and route registration.
        Spark.setPort(0);
        // Files under the /public classpath folder are served as static content alongside the
        // routes.
        Spark.staticFileLocation("/public");
        ServerUtils.start();
        Spark.get(new Root());

        Spark.get(new YitaHeadRoute());

        Spark.get(new Kill());

        Spark.get(new Heartbeat());

        Spark.get(new Headers());

        Spark.get(new Api());

        Spark.get(new WorkflowViewRoute());
        Spark.get(new FlowletViewRoute());

        // Registered before WorkflowMetricRoute because Spark uses the first matching route.
        // /workflows/:workflow-id/metric also matches "current", where Integer.parseInt("current")
        // would throw.
        Spark.get(new CurrentWorkflowMetricRoute());
        Spark.get(new WorkflowMetricRoute());
        Spark.get(new FlowletMetricsRoute());
        Spark.get(new FlowletMetricRoute());
        Spark.get(new PartitionMetricsRoute());
        Spark.get(new PartitionMetricRoute());

        Spark.get(new WorkflowInfoRoute());
        Spark.get(new FlowletInfosRoute());
        Spark.get(new FlowletInfoRoute());
        Spark.get(new PartitionInfosRoute());
        Spark.get(new PartitionInfoRoute());

        this.port = ServerUtils.getPort();
        // The host comes from the master rather than from the socket, so getTrackingUrl advertises
        // the master's address.
        this.host = master.getMasterHost();

        logger.info("Embedded server running at {}:{}", host, port);

    }


    /**
     * Wraps the status and message in a ResponseError and marshals it to XML, building a new
     * JAXBContext on each call. A JAXBException is only logged, so the caller then gets whatever
     * the writer holds, possibly an empty string.
     */
    private static String toErrorXml(int status, String errorMessage) {
        ResponseError error = new ResponseError(status, errorMessage);

        StringWriter sw = new StringWriter();
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ResponseError.class);
            jaxbContext.createMarshaller().marshal(error, sw);
        } catch (JAXBException e) {
            logger.warn("Error serializing jobs", e);
        }
        return sw.toString();
    }

    /**
     * Marshals any JAXB-annotated object with a context for its runtime class. Null means the
     * Stats lookup found nothing, so the status becomes 400 and the body is a ResponseError
     * carrying errorMessage. Example: /workflows/7/info with no workflow 7 gives 400 and "No
     * workflow with id 7". A serialization failure is logged and returns the partial text with the
     * status left unchanged.
     */
    private static String toXmlOrBadRequest(Response response, Object xmlObject, String errorMessage) {
        if (xmlObject != null) {
            StringWriter sw = new StringWriter();
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(xmlObject.getClass());
                jaxbContext.createMarshaller().marshal(xmlObject, sw);
            } catch (JAXBException e) {
                logger.warn("Error serializing jobs", e);
            }
            return sw.toString();
        } else {
            response.status(400);
            return toErrorXml(400, errorMessage);
        }
    }


    /**
     * Stops the embedded server through ServerUtils; gracefulShutdown is left as it is.
     */
    public void stop() throws YitaException {
        ServerUtils.stop();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTrackingUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append("/");

        return sb.toString();
    }

    /**
     * True once a matching /kill request asked for a graceful stop. Nothing here acts on the flag;
     * the owner must poll it.
     */
    public boolean shouldShutdown() {
        return gracefulShutdown;
    }

    /**
     * Job overview page at /. The template receives stop and kill links that already carry this
     * instance's ID, so Kill accepts them, plus the monitoring server's job list and the XML data
     * endpoints.
     */
    public class Root extends FreeMarkerRoute {

        public Root() {
            super("/");
        }

        @Override
        public ModelAndView handle(Request request, Response response) {
            Map<String, Object> params = new HashMap<>();

            String jobid = YITA.getInstance().getYitaInstanceID();

            // graceful=true takes the flag path in Kill, and graceful=false takes the
            // forceShutdown path.
            params.put("stopurl", proxyBase + "/kill?graceful=true&jobid=" + jobid);
            params.put("killurl", proxyBase + "/kill?graceful=false&jobid=" + jobid);
            // Absolute link to the central monitoring server taken from configuration, so it is
            // not prefixed with proxyBase.
            params.put("applicationsLink", MonitoringUtils.getServerUrl(YITA.getInstance().getConfig()) + "/jobs");
            params.put("pageType", "job");
            params.put("srcData", proxyBase + "/data");
            params.put("currentWorkflowMetric", proxyBase + "/workflows/current/metric");
            params.put("proxyBase", proxyBase);

            return ServletUtils.renderView(request, response, params, "jobdata.ftl.html");

        }

    }

    /**
     * GET /jobs on this server redirects to the job list of the configured monitoring server. The
     * empty string is the body sent with the redirect.
     */
    public class YitaHeadRoute extends Route {
        public YitaHeadRoute() {
            super("/jobs");
        }

        @Override
        public Object handle(Request request, Response response) {
            response.redirect(MonitoringUtils.getServerUrl(YITA.getInstance().getConfig()) + "/jobs");
            return "";
        }
    }

    /**
     * GET /kill?graceful=...&jobid=... stops the job. Nothing happens unless jobid equals this
     * instance's ID; a match returns result=ok, and any other or missing ID returns result=fail.
     */
    public class Kill extends Route {

        Kill() {
            super("/kill");
        }

        public Object handle(Request req, Response resp) {

            resp.type("text/plain");

            String g = req.queryParams("graceful");
            String j = req.queryParams("jobid");
            boolean graceful = false;

            // graceful becomes true for "true" in any letter case or for any nonzero integer. A
            // missing value, "0", "false" or other text leaves it false, which means immediate
            // shutdown. Example: graceful=2 fails parseBoolean, then parses to 2 and counts as
            // graceful; graceful=yes throws NumberFormatException, which is swallowed.
            if (g != null) {
                if (Boolean.parseBoolean(g)) {
                    graceful = true;
                } else {
                    try {
                        if (Integer.parseInt(g) != 0) {
                            graceful = true;
                        }
                    } catch (NumberFormatException ex) {

                    }
                }
            }

            if (j != null && j.equals(YITA.getInstance().getYitaInstanceID())) {
                if (graceful) {
                    logger.info("attempting graceful shutdown");
                    // Only raises the flag; the stop happens when the owner sees shouldShutdown
                    // return true.
                    gracefulShutdown = true;
                    logger.info("set graceful shutdown flag");
                } else {
                    logger.warn("attempting immediate shutdown");
                    // Ends the master right away; result=ok is still returned if the call comes
                    // back.
                    master.forceShutdown();
                }

                return "result=ok";

            } else {
                return "result=fail";
            }
        }

    }


    /**
     * Liveness check that answers result=ok only when the jobid query parameter matches this
     * instance's ID. A caller can therefore tell its own job's server from a live server of
     * another job.
     */
    public class Heartbeat extends Route {

        Heartbeat() {
            super("/heartbeat");
        }

        public Object handle(Request req, Response resp) {

            resp.type("text/plain");

            String jobId = req.queryParams("jobid");

            if (jobId != null && jobId.equals(YITA.getInstance().getYitaInstanceID())) {
                return "result=ok";
            } else {
                return "result=fail";
            }
        }

    }

    /**
     * Debug page that echoes each request header as "name: value" on its own line, then the proxy
     * base, showing what reaches this server through a proxy.
     */
    public class Headers extends Route {

        public Headers() {
            super("/headers");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/plain");
            Set<String> headers = req.headers();
            StringBuilder sb = new StringBuilder();
            for (String header : headers) {
                sb.append(header).append(": ").append(req.headers(header)).append("\n");
            }
            sb.append("\nProxy base: " + proxyBase);
            return sb.toString();
        }
    }

    /**
     * HTML page for one workflow. The workflow info and its flowlet list come from Stats at render
     * time, and the metric links point at this server's XML routes for the same ID. A non-numeric
     * :workflow-id makes Integer.parseInt throw out of the handler.
     */
    public class WorkflowViewRoute extends FreeMarkerRoute {

        public WorkflowViewRoute() {
            super("/workflows/:workflow-id/view");
        }

        public ModelAndView handle(Request req, Response resp) {

            Map<String, Object> params = new HashMap<>();
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            WorkflowInfo finfo = Stats.getInstance().getWorkflowInfo(workflowID);
            FlowletInfos infos = Stats.getInstance().getFlowletInfos(workflowID);
            params.put("pageType", "job");
            params.put("proxyBase", proxyBase);
            params.put("applicationsLink", MonitoringUtils.getServerUrl(YITA.getInstance().getConfig()) + "/jobs");
            params.put("workflowsLink", proxyBase + "/");
            params.put("workflowInfo", finfo);
            // The template receives the flowlet array as a List.
            params.put("flowletInfos", Arrays.asList(infos.getFlowletInfos()));
            params.put("workflowMetric", proxyBase + "/workflows/" + workflowID + "/metric");
            params.put("flowletMetrics", proxyBase + "/workflows/" + workflowID + "/flowlets/metric");

            return ServletUtils.renderView(req, resp, params, "workflow.ftl.html");
        }

    }

    /**
     * The same pattern one level down: flowlet info and its partitions, with a back link to the
     * workflow page built from the same workflow ID.
     */
    public class FlowletViewRoute extends FreeMarkerRoute {

        public FlowletViewRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/view");
        }

        public ModelAndView handle(Request req, Response resp) {

            Map<String, Object> params = new HashMap<>();
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            FlowletInfo finfo = Stats.getInstance().getFlowletInfo(workflowID, flowletID);
            PartitionInfos infos = Stats.getInstance().getPartitionInfos(workflowID, flowletID);
            params.put("pageType", "job");
            params.put("proxyBase", proxyBase);
            params.put("applicationsLink", MonitoringUtils.getServerUrl(YITA.getInstance().getConfig()) + "/jobs");
            params.put("workflowsLink", proxyBase + "/");
            params.put("flowletsLink", proxyBase + "/workflows/" + workflowID + "/view");
            params.put("flowletInfo", finfo);
            params.put("partitionInfos", Arrays.asList(infos.getPartitionInfos()));
            params.put("flowletMetric", proxyBase + "/workflows/" + workflowID + "/flowlets/" + flowletID + "/metric");
            params.put("partitionMetrics", proxyBase + "/workflows/" + workflowID + "/flowlets/" + flowletID + "/partitions/metric");

            return ServletUtils.renderView(req, resp, params, "flowlet.ftl.html");
        }

    }

    /**
     * /data returns the whole job's statistics as XML, or 400 when Stats has none; the / page
     * receives this path as srcData.
     */
    public class Api extends Route {

        public Api() {
            super("/data");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            return toXmlOrBadRequest(resp, Stats.getInstance().getJobStats(), "cannot find job stats");
        }

    }

    /**
     * Metric for the workflow named in the path; a null result from Stats yields 400 with the
     * message below.
     */
    public class WorkflowMetricRoute extends Route {

        public WorkflowMetricRoute() {
            super("/workflows/:workflow-id/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getWorkflowMetric(workflowID),
                    "Current workflow's id is not " + workflowID);
        }
    }

    /**
     * Same XML as the route above, but for whichever workflow Stats reports as current, so the /
     * page can ask without knowing an ID. Returns 400 when Stats returns null.
     */
    public class CurrentWorkflowMetricRoute extends Route {

        public CurrentWorkflowMetricRoute() {
            super("/workflows/current/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            return toXmlOrBadRequest(resp, Stats.getInstance().getCurrentWorkflowMetric(),
                    "No workflow is running");
        }
    }

    /**
     * Metrics for all flowlets of a workflow; the workflow page receives this path as
     * flowletMetrics.
     */
    public class FlowletMetricsRoute extends Route {

        public FlowletMetricsRoute() {
            super("/workflows/:workflow-id/flowlets/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getFlowletMetrics(workflowID),
                    "Current workflow's id is not " + workflowID);
        }
    }

    /**
     * Metric for one flowlet; 400 when Stats finds nothing for the pair of IDs.
     */
    public class FlowletMetricRoute extends Route {

        public FlowletMetricRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getFlowletMetric(workflowID, flowletID),
                    "Current workflow's id is not " + workflowID + " or no flowlet with id " + flowletID);
        }
    }

    /**
     * Metrics for all partitions of a flowlet; the flowlet page receives this path as
     * partitionMetrics.
     */
    public class PartitionMetricsRoute extends Route {

        public PartitionMetricsRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/partitions/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getPartitionMetrics(workflowID, flowletID),
                    "Current workflow's id is not " + workflowID + " or no flowlet with id " + flowletID);
        }
    }

    /**
     * Metric for one partition; all three path IDs must parse as integers before Stats is asked.
     */
    public class PartitionMetricRoute extends Route {

        public PartitionMetricRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/partitions/:partition-id/metric");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            int partitionID = Integer.parseInt(req.params(":partition-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getPartitionMetric(workflowID, flowletID, partitionID),
                    "Current workflow's id is not " + workflowID + " or no flowlet with id " + flowletID + " or no partition with id " + partitionID);
        }
    }

    /**
     * The info routes mirror the metric routes by level, but return static descriptions such as
     * IDs and durations instead of metrics.
     */
    public class WorkflowInfoRoute extends Route {

        public WorkflowInfoRoute() {
            super("/workflows/:workflow-id/info");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int id = Integer.parseInt(req.params(":workflow-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getWorkflowInfo(id),
                    "No workflow with id " + id);
        }
    }

    /**
     * Flowlet list of a workflow; this is the same object the workflow page renders.
     */
    public class FlowletInfosRoute extends Route {

        public FlowletInfosRoute() {
            super("/workflows/:workflow-id/flowlets/info");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getFlowletInfos(workflowID),
                    "No workflow with id " + workflowID);
        }
    }

    public class FlowletInfoRoute extends Route {

        public FlowletInfoRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/info");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getFlowletInfo(workflowID, flowletID),
                    "No workflow with id " + workflowID + " or no flowlet with id " + flowletID);
        }
    }

    /**
     * Partition list of a flowlet; this is the same object the flowlet page renders.
     */
    public class PartitionInfosRoute extends Route {

        public PartitionInfosRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/partitions/info");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getPartitionInfos(workflowID, flowletID),
                    "No workflow with id " + workflowID + " or no flowlet with id " + flowletID);
        }
    }

    /**
     * Info for a single partition, for example a PartitionInfo with its ID and duration.
     */
    public class PartitionInfoRoute extends Route {

        public PartitionInfoRoute() {
            super("/workflows/:workflow-id/flowlets/:flowlet-id/partitions/:partition-id/info");
        }

        public Object handle(Request req, Response resp) {
            resp.type("text/xml");
            int workflowID = Integer.parseInt(req.params(":workflow-id"));
            int flowletID = Integer.parseInt(req.params(":flowlet-id"));
            int partitionID = Integer.parseInt(req.params(":partition-id"));
            return toXmlOrBadRequest(resp, Stats.getInstance().getPartitionInfo(workflowID, flowletID, partitionID),
                    "No workflow with id " + workflowID + " or no flowlet with id " + flowletID + " or no partition with id " + partitionID);
        }
    }
}
