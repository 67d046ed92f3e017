-- Where the options of each select live: QueryDomainValue reads it, DomainValue and AddDomainValue use it.
create table if not exists column_domains (
    select_id varchar(64) primary key,
    table_name varchar(128) not null,
    key_column varchar(128) not null,
    value_column varchar(128) not null,
    condition_column varchar(128),
    additional_condition varchar(1024),
    load_on_startup boolean not null default false
);
