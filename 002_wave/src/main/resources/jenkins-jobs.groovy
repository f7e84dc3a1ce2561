// Example wave script: on a launch, reads the job list of the Jenkins server that the data source's
// credentials point at, stores it as one record, then sets a context key with the job count.
import akka.http.javadsl.model.HttpRequest
import com.torrotro.impact.api.DataSourceTypeEnum
import com.torrotro.impact.api.SetContextKeyRequest
import com.torrotro.impact.wave.scripting.http.PushDataRequestVM
import com.torrotro.impact.wave.scripting.um.UmModel

PluginInterface.setPluginId("WavePlugin")

class JenkinsPage { String url }
class JenkinsRoot { Map page = [:] }
class JobList { List jobs }
class JobCount { int count }

PluginInterface.launch().into(JenkinsPage).via { launch, ctx ->
    ctx.emit(new JenkinsPage(url: ctx.crawlerMessageWithCredentials.credentials.endpoint + "api/json"))
}
PluginInterface.request(JenkinsPage).into(JenkinsRoot).mapToRequest { page, ctx -> HttpRequest.create(page.url) }
        .parseResponse { page, response, parser, ctx ->
            parser.onObject { path ->
                def root = new JenkinsRoot()
                parser.fillMap(root.page)
                ctx.emit(root)
            }
        }
// A reducer finishes once the pages it waits for are read to the end.
PluginInterface.reduce(JenkinsRoot).into(JobList, JobCount).via { stream ->
    def jobs = []
    stream.get { root -> jobs.addAll(root.page.jobs) }
    stream.onFinish { stream.emit(new JobList(jobs: jobs), new JobCount(count: jobs.size())) }
}
PluginInterface.pushData(JobList).mapRequest { list ->
    new PushDataRequestVM().setType(DataSourceTypeEnum.BUILD).setArtefactId("jobs").setVersion("0")
            .setData(["WavePlugin/v1": ["JOB/v1": list.jobs.collect { new UmModel().setUrlParts([path: it.url]) }]])
}
PluginInterface.sendContextKeyValues(JobCount).mapRequest { jobCount ->
    new SetContextKeyRequest().setKey("jobCount").setValue(String.valueOf(jobCount.count))
}
