// Uses every part of the script API; the tests run it against the stand-ins.
import static com.torrotro.impact.wave.scripting.PluginInterface.*
import akka.http.javadsl.model.HttpRequest
import com.torrotro.impact.api.*
import com.torrotro.impact.wave.scripting.http.PushDataRequestVM
import com.torrotro.impact.wave.scripting.um.UmModel

setPluginId('WavePlugin')
setTrace(true)

class Page { String url }
class Root { Map page = [:] }
class Jobs { List jobs }
class Records { List jobs }
class JobMessage extends BaseCrawlerMessage<JobMessage> { String name; String verdict }
class Check { String name }
class Known { String name; Map answer }
class Verdict { String action }
class Outcome { String endpoint }
class Flaky extends BaseCrawlerMessage<Flaky> {}

launch().into(Page).via { launch, ctx -> ctx.emit(new Page(url: ctx.crawlerMessageWithCredentials.credentials.endpoint + 'api/json')) }
request(Page).into(Root).mapToRequest { page, ctx -> HttpRequest.create(page.url) }.parseResponse { page, response, parser, ctx ->
    parser.onObject { path -> def root = new Root(); parser.fillMap(root.page); ctx.emit(root) }
}
reduce(Root).into(Jobs, Records, Known).via { stream ->
    def jobs = []
    stream.get { root -> jobs.addAll(root.page.jobs) }
    stream.onFinish { stream.emit(new Jobs(jobs: jobs), new Records(jobs: jobs), new Known(name: 'jobCount', answer: [count: jobs.size()])) }
}
pushMessages(Jobs).mapRequest { jobs -> new PushCrawlerUMMessagesRequestVM().setMessages(jobs.jobs.collect { new JobMessage(name: it.name) }) }
pushData(Records).mapRequest { records ->
    new PushDataRequestVM().setType(DataSourceTypeEnum.BUILD).setArtefactId('jobs').setVersion('0')
            .setData(['WavePlugin/v1': ['JOB/v1': records.jobs.collect { new UmModel().setUrlParts([path: it.url]) }]])
}
map(JobMessage).into(Check, Verdict).via { job, ctx ->
    ctx.emit(new Check(name: job.name))
    if (job.verdict) ctx.emit(new Verdict(action: job.verdict))
}
checkWhichArtefactsAreKnown(Check).into(Known).mapRequest { check ->
    new CheckWhichUMArtefactsAreKnownRequestVM().setArtefacts([check.name, 'jobs'].collect { new KnownArtefactRequestDescriptionVM().setArtefactId(it).setVersion('0') })
}.then { check, answer, ctx -> ctx.emit(new Known(name: check.name, answer: answer.artefacts)) }
sendContextKeyValues(Known).mapRequest { known -> new SetContextKeyRequest().setKey(known.name).setValue(known.answer.toString()) }
ackOrNack(Verdict).via { stream, decision -> stream.get { verdict -> decision."${verdict.action}"() } }
probe().into(Outcome).via { probe, ctx ->
    if (probe.otherProperties.fail) throw new IllegalStateException('probe failed')
    ctx.emit(new Outcome(endpoint: probe.credentialsToProbe.endpoint))
}
sendProbeResults(Outcome).mapRequest { outcome ->
    new PushProbeUMStatusRequestVM().setProbeStatus(new CrawlerProbeResultVM().setResults([new ProbeResultMetadataVM().setIsSuccess(true).setReason(outcome.endpoint)]))
}
map(Flaky).into().via { flaky, ctx -> if (flaky.metadata.failures == 0) throw new IllegalStateException('flaky'); null }
