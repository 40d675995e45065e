package com.melrorel.util.mongo;

import java.util.List;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class MongoBaseService {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * A query holding each Criteria of the params; no params match all records.
     */
    public Query handleParam(PageQueryDto pageQueryDto) {
        Query query = new Query();
        if (pageQueryDto.getParams() != null) {
            for (Criteria criteria : pageQueryDto.getParams()) {
                query.addCriteria(criteria);
            }
        }
        return query;
    }

    /**
     * One page of the matching records, sorted by sortField in sortOrder (ASC or DESC), without
     * excludeField, and the count of all matching records.
     */
    public <T> PageResultDto<T> selectByParams(PageQueryDto pageQueryDto, Class<T> entityClass, String sortField, String sortOrder, String excludeField) {
        Query query = handleParam(pageQueryDto);
        PageResultDto<T> result = new PageResultDto<>();
        result.setTotal(mongoTemplate.count(query, entityClass));
        query.with(Sort.by(Sort.Direction.fromString(sortOrder), sortField));
        query.skip((long) (pageQueryDto.getCurrentPageNum() - 1) * pageQueryDto.getSize()).limit(pageQueryDto.getSize());
        query.fields().exclude(excludeField);
        result.setList(mongoTemplate.find(query, entityClass));
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> listByQuery(Query query, T entity) {
        return mongoTemplate.find(query == null ? new Query() : query, (Class<T>) entity.getClass());
    }

    public void save(Object entity) {
        mongoTemplate.save(entity);
    }

    /**
     * Sets each non-null field of the entity on the document with this _id; other fields are kept.
     */
    public void update(Object entity, String id) {
        Document document = new Document();
        mongoTemplate.getConverter().write(entity, document);
        Update update = new Update();
        document.forEach((key, value) -> {
            if (!"_id".equals(key) && value != null) {
                update.set(key, value);
            }
        });
        mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(id)), update, entity.getClass());
    }
}
