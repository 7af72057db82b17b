-- supabase_schema.sql: the tables of the Supabase route, in their plainest form.
-- One table per synced entity (EntityKind.tableName), keyed by the local id, plus the core journal tedd_event.
-- received_seq (entity tables) and global_offset (tedd_event) are assigned by the database on every write;
-- the pull cursor pages on received_seq. Every other column of a row is the local column of the same name:
-- on Postgres add them per table as the pushed rows name them (text or bigint); the stand-in in this folder
-- keeps whatever columns a push carries. Realtime: add public.timer_state and public.tedd_event to the
-- supabase_realtime publication. RLS off (the program sends only the anon key).

create sequence if not exists received_seq_seq;

create or replace function bump_received_seq() returns trigger language plpgsql as $$
begin
  new.received_seq := nextval('received_seq_seq');
  return new;
end $$;

create table if not exists user_profile (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger user_profile_received_seq before insert or update on user_profile for each row execute function bump_received_seq();

create table if not exists organization (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger organization_received_seq before insert or update on organization for each row execute function bump_received_seq();

create table if not exists category (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger category_received_seq before insert or update on category for each row execute function bump_received_seq();

create table if not exists finance_account (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger finance_account_received_seq before insert or update on finance_account for each row execute function bump_received_seq();

create table if not exists finance_category (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger finance_category_received_seq before insert or update on finance_category for each row execute function bump_received_seq();

create table if not exists pomodoro_session (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger pomodoro_session_received_seq before insert or update on pomodoro_session for each row execute function bump_received_seq();

create table if not exists expense_list (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger expense_list_received_seq before insert or update on expense_list for each row execute function bump_received_seq();

create table if not exists focus_session (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger focus_session_received_seq before insert or update on focus_session for each row execute function bump_received_seq();

create table if not exists objective (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger objective_received_seq before insert or update on objective for each row execute function bump_received_seq();

create table if not exists project (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger project_received_seq before insert or update on project for each row execute function bump_received_seq();

create table if not exists project_status (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger project_status_received_seq before insert or update on project_status for each row execute function bump_received_seq();

create table if not exists milestone (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger milestone_received_seq before insert or update on milestone for each row execute function bump_received_seq();

create table if not exists task (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger task_received_seq before insert or update on task for each row execute function bump_received_seq();

create table if not exists finance_transaction (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger finance_transaction_received_seq before insert or update on finance_transaction for each row execute function bump_received_seq();

create table if not exists expense_list_item (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger expense_list_item_received_seq before insert or update on expense_list_item for each row execute function bump_received_seq();

create table if not exists pomodoro_item (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger pomodoro_item_received_seq before insert or update on pomodoro_item for each row execute function bump_received_seq();

create table if not exists pomodoro_check (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger pomodoro_check_received_seq before insert or update on pomodoro_check for each row execute function bump_received_seq();

create table if not exists notebook (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger notebook_received_seq before insert or update on notebook for each row execute function bump_received_seq();

create table if not exists note (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger note_received_seq before insert or update on note for each row execute function bump_received_seq();

create table if not exists skill (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger skill_received_seq before insert or update on skill for each row execute function bump_received_seq();

create table if not exists parcours_step (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger parcours_step_received_seq before insert or update on parcours_step for each row execute function bump_received_seq();

create table if not exists asset (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger asset_received_seq before insert or update on asset for each row execute function bump_received_seq();

create table if not exists asset_valuation (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger asset_valuation_received_seq before insert or update on asset_valuation for each row execute function bump_received_seq();

create table if not exists flashcard (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger flashcard_received_seq before insert or update on flashcard for each row execute function bump_received_seq();

create table if not exists objective_reflection (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger objective_reflection_received_seq before insert or update on objective_reflection for each row execute function bump_received_seq();

create table if not exists craving_observation (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger craving_observation_received_seq before insert or update on craving_observation for each row execute function bump_received_seq();

create table if not exists timer_state (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger timer_state_received_seq before insert or update on timer_state for each row execute function bump_received_seq();

create table if not exists competence_family (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger competence_family_received_seq before insert or update on competence_family for each row execute function bump_received_seq();

create table if not exists competence (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger competence_received_seq before insert or update on competence for each row execute function bump_received_seq();

create table if not exists competence_criterion (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger competence_criterion_received_seq before insert or update on competence_criterion for each row execute function bump_received_seq();

create table if not exists portfolio_piece (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger portfolio_piece_received_seq before insert or update on portfolio_piece for each row execute function bump_received_seq();

create table if not exists portfolio_piece_competence (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger portfolio_piece_competence_received_seq before insert or update on portfolio_piece_competence for each row execute function bump_received_seq();

create table if not exists mind_map (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger mind_map_received_seq before insert or update on mind_map for each row execute function bump_received_seq();

create table if not exists mind_map_node (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger mind_map_node_received_seq before insert or update on mind_map_node for each row execute function bump_received_seq();

create table if not exists mind_map_node_note (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger mind_map_node_note_received_seq before insert or update on mind_map_node_note for each row execute function bump_received_seq();

create table if not exists attachment (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger attachment_received_seq before insert or update on attachment for each row execute function bump_received_seq();

create table if not exists keychain (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger keychain_received_seq before insert or update on keychain for each row execute function bump_received_seq();

create table if not exists keychain_item (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger keychain_item_received_seq before insert or update on keychain_item for each row execute function bump_received_seq();

create table if not exists expense_entry (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger expense_entry_received_seq before insert or update on expense_entry for each row execute function bump_received_seq();

create table if not exists simulation (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger simulation_received_seq before insert or update on simulation for each row execute function bump_received_seq();

create table if not exists simulation_line (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger simulation_line_received_seq before insert or update on simulation_line for each row execute function bump_received_seq();

create table if not exists loan (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger loan_received_seq before insert or update on loan for each row execute function bump_received_seq();

create table if not exists loan_payment (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger loan_payment_received_seq before insert or update on loan_payment for each row execute function bump_received_seq();

create table if not exists time_block (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger time_block_received_seq before insert or update on time_block for each row execute function bump_received_seq();

create table if not exists wall_card (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger wall_card_received_seq before insert or update on wall_card for each row execute function bump_received_seq();

create table if not exists relation_vault (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger relation_vault_received_seq before insert or update on relation_vault for each row execute function bump_received_seq();

create table if not exists relation_item (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger relation_item_received_seq before insert or update on relation_item for each row execute function bump_received_seq();

create table if not exists skill_resource (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger skill_resource_received_seq before insert or update on skill_resource for each row execute function bump_received_seq();

create table if not exists assistant_conversation (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger assistant_conversation_received_seq before insert or update on assistant_conversation for each row execute function bump_received_seq();

create table if not exists assistant_message (
  id text primary key,
  updated_at bigint not null,
  is_deleted bigint not null default 0,
  deleted_at bigint,
  received_seq bigserial
);
create trigger assistant_message_received_seq before insert or update on assistant_message for each row execute function bump_received_seq();

create table if not exists tedd_event (
  id text primary key,
  device_id text not null,
  user_id text not null,
  timestamp_ms bigint not null,
  envelope text not null,
  global_offset bigserial
);

alter publication supabase_realtime add table timer_state, tedd_event;
