/*
 * Saves converted build records by pushing them to the ingestion service through the crawler's
 * client and waiting for the reply. The wrapped entity supplies the payload, source type, id and
 * version. The crawled message, the configured tenant and the crawler's plugin id complete the
 * request.
 */
package com.torrotro.agatha.crawlers.jenkinscommons.repository;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;
import com.torrotro.agatha.crawlers.shared.repository.KeyValueRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;

/**
 * Pushes build records to the ingestion service, for the data source of the message being
 * crawled.
 */
public class BuildRepository implements KeyValueRepository<BuildUM> {

    private final BaseJenkinsCrawler crawler;
    private final BaseCrawlerMessage dataMessage;

    public BuildRepository(BaseJenkinsCrawler crawler, BaseCrawlerMessage dataMessage) {
        this.crawler = crawler;
        this.dataMessage = dataMessage;
    }

    @Override
    public void save(UMWrappedEntity<BuildUM> entity) throws CrawlerWorkException {
        // getData() is filled only by UMWrappedEntity.wrap(), so an entity must be wrapped before
        // it is saved. A failed or slow push throws CrawlerWorkException.
        BaseJenkinsCrawler.await(crawler.getIngestionApi().pushUMData(PushCrawlerUMDataHelper.prepareCrawlerData(dataMessage,
                entity.getData(), entity.getDataSourceType(), entity.getId(), entity.getVersion(),
                AgathaConfiguration.getTenantId(), crawler.getPluginId())));
    }
}
